/*
 * Stand-in for the channel SDK's (QuickSDK's) payment service, which is not rebuilt here: it logs
 * the order and answers unpaid; only a test's own call makes the next payment paid.
 */
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

public class Payment {
    private static final Payment INSTANCE = new Payment();

    private boolean nextPaid;

    public static Payment getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        Log.i("QuickSDK", "pay " + orderInfo + " role " + roleInfo);
        String cpOrderId = orderInfo.getCpOrderID();
        if (nextPaid) {
            nextPaid = false;
            QuickSDK.getInstance().payNotifier.onSuccess(cpOrderId, cpOrderId, "");
        } else {
            QuickSDK.getInstance().payNotifier.onFailed(cpOrderId, "-1", "unpaid");
        }
    }

    /** For tests only: the next payment is answered paid. */
    public void payNextOrder() {
        nextPaid = true;
    }
}
