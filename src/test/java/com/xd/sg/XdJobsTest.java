/*
 * Runs the shared app-job tests and expects "lyandxd4" as the channel name that GetSDKChannel
 * returns.
 */
package com.xd.sg;

import android.app.Activity;

import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import sgtest.AppJobsTest;

/** The jobs of the app whose channel this base serves. */
public class XdJobsTest extends AppJobsTest {
    public XdJobsTest() {
        super("lyandxd4");
    }

    /**
     * Sends the request in http mode; listener::accept adapts the test's BiConsumer to the base's
     * listener type.
     */
    @Override
    protected void executeHttpRequest(Activity activity, HttpUriRequest request, Object userData,
            BiConsumer<HttpResponse, Object> listener) {
        ((SGSdkBaseActivity) activity).ExecuteHttpRequest(request, SGSdkBaseActivity.SdkHttpRequestMode.http,
                listener::accept, userData);
    }
}
