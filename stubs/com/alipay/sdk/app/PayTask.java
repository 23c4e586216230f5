// A stand-in for the Alipay SDK's PayTask, written from the app's caller (ui/activity/mine/PayActivity.kt).
// There is no Alipay here: payV2 records the order string and answers unpaid, resultStatus "6001"
// (user cancelled). Only a test's own call to setAnswerForTest can set another answer (e.g. "9000");
// no setting, start option or date does.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayTask {
    /** Order strings passed to payV2 in this process, oldest first. */
    public static final List<String> ORDERS = new CopyOnWriteArrayList<>();
    private static volatile String resultStatus = "6001", memo = "用户中途取消";

    /** For tests only: the answer of the following payV2 calls; reset with ("6001", "用户中途取消"). */
    public static void setAnswerForTest(String status, String message) {
        resultStatus = status;
        memo = message;
    }

    public PayTask(Activity activity) {}

    /** Blocks as the real call does (the app runs it on a worker thread). */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        ORDERS.add(String.valueOf(orderInfo));
        Map<String, String> r = new HashMap<>();
        r.put("resultStatus", resultStatus);
        r.put("memo", memo);
        r.put("result", "");
        return r;
    }
}
