// Stand-in for the Alipay SDK (billing): no real payment can be made here, so every order is answered unpaid
// (cancelled by the user); only a test's own call to setPaidForTest(true) makes it answer paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paidForTest = false;

    public PayTask(Activity activity) {
    }

    // For tests only: after setPaidForTest(true) every order is answered as paid.
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (paidForTest) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
