package com.xd.tianxiayingxiong;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgtest.AppStart;

/** Starts this app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppStart {
}
