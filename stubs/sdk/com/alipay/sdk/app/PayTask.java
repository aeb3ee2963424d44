// Stand-in for the Alipay SDK's PayTask (billing): no payment is ever made. pay() answers "user cancelled"
// (unpaid) in the Alipay result-string form; only a test may switch it to answer paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** only tests set this（只有测试代码可以设为 true） */
    public static boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** 在工作线程调用；返回支付宝结果串 */
    public String pay(String orderInfo, boolean showLoading) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
