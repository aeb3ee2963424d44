/*
 * Drives PostAdActivity through its input checks and payment against the settling back end, whose
 * extra route marks a payment as paid. PayTask.paid is reset before each test and set to true
 * where a payment should go through. notifyPaid plays the payment server's side, so each test
 * controls both halves. A paid and settled ad ends with a success toast and the home screen. An
 * unpaid one ends in the failure toast. A wrong amount ends in a fraud warning that closes the
 * screen.
 */
package com.xyz.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 购买广告位 A1–A2：输入检查、支付宝签名、支付结果复查、提交广告 */
@RunWith(RobolectricTestRunner.class)
public class PostAdActivityTest {

    /**
     * Used by the unpaid test, which checks both that this toast appears and that it does not
     * appear for a later payment.
     */
    private static final String PAYING_FAILED = "支付未完成，请稍后再试";
    private static TestBackend backend;

    @BeforeClass
    public static void startBackend() {
        // startSettling rather than start, so that /pay/ali/notify exists.
        backend = TestBackend.startSettling();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        Ui.login(1, "alice");
        // Static, and some tests set it to true, so it must be reset before each test.
        PayTask.paid = false;
    }

    private static PostAdActivity open(String pc) {
        return Robolectric.buildActivity(PostAdActivity.class, new Intent().putExtra("pc", pc)).setup().get();
    }

    /** 填好表单并点“保存”（去付款） */
    private static PostAdActivity pay(String pc) {
        // Cleared so the wait below cannot be satisfied by a toast left over from an earlier test.
        ShadowToast.reset();
        PostAdActivity a = open(pc);
        ((EditText) a.findViewById(R.id.feedbackTitle)).setText("小王家教");
        ((EditText) a.findViewById(R.id.feedbackPhone)).setText("13800000000");
        ((EditText) a.findViewById(R.id.feedbackWeixin)).setText("xiaowang");
        ((EditText) a.findViewById(R.id.feedbackDesc)).setText("初中数学一对一");
        a.findViewById(R.id.saveBtn).performClick();
        // Ends once a payment id has been assigned or any toast has appeared, such as a validation
        // or signing failure.
        Ui.waitFor(() -> !"".equals(a.paymentId) || ShadowToast.shownToastCount() > 0);
        return a;
    }

    /** 像支付宝服务器那样通知后端：这笔付款已到账 fee */
    private static void notifyPaid(PostAdActivity a, String fee) {
        // The reply must contain status 1. The back end then stores fee as the payment's cash
        // amount.
        assertTrue(backend.post("/pay/ali/notify", Map.of("payment_id", a.paymentId, "total_fee", fee)).contains("\"status\":1"));
    }

    @Test
    public void a1PaidAndSettledAdIsPostedThenHomeOpens() {
        PayTask.paid = true;
        PostAdActivity a = pay("top");
        // 30.00 is the amount that leads to a post for the top slot here; a different amount takes
        // the fraud path, as the 0.01 test shows.
        notifyPaid(a, "30.00");
        Ui.toast("提交成功");
        Ui.started(a, TabMainActivity.class);
    }

    @Test
    public void a1UnpaidEndsInPayingFailedAndTheNextPaymentIsStillRechecked() {
        PostAdActivity first = pay("list");
        Ui.toast(PAYING_FAILED);
        assertNull(shadowOf(first).getNextStartedActivity());
        // 同一进程里的第二笔：应用先查到未到账，之后到账，复查应能看到
        PayTask.paid = true;
        PostAdActivity second = pay("list");
        // Long enough for the first recheck to find this payment still unsettled. The failure
        // toast must not have appeared by then.
        Ui.settle(1500);
        assertNotEquals(PAYING_FAILED, ShadowToast.getTextOfLatestToast());
        notifyPaid(second, "20.00");
        Ui.toast("提交成功");
        Ui.started(second, TabMainActivity.class);
    }

    @Test
    public void a1MismatchedAmountWarnsOfFraudAndCloses() {
        PayTask.paid = true;
        PostAdActivity a = pay("detail");
        // 0.01 differs from the slot's amount, so the app warns of fraud instead of posting.
        notifyPaid(a, "0.01");
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本次交换可能涉嫌欺诈，请立即报告给我们！", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(a::isFinishing);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void a1EachInputIsCheckedInOrderThenAnUnknownSlotFailsToSign() {
        // A null pc means no slot is chosen, so the very first check fails.
        PostAdActivity a = open(null);
        a.findViewById(R.id.saveBtn).performClick();
        assertEquals("请选择广告位", ShadowToast.getTextOfLatestToast());
        a = open("top");
        // Each row holds the field id, the empty-field message, the maximum length and the
        // too-long message, in the order the app checks them.
        Object[][] fields = {
                {R.id.feedbackTitle, "请输入广告主名称", 50, "广告主名称最多50 字符"},
                {R.id.feedbackPhone, "请输入联系电话", 50, "联系电话最多50 字符"},
                {R.id.feedbackWeixin, "请输入微信", 50, "微信最多50 字符"},
                {R.id.feedbackDesc, "请输入广告描述", 200, "广告描述最多200 字符"}};
        for (Object[] f : fields) {
            EditText field = a.findViewById((Integer) f[0]);
            a.findViewById(R.id.saveBtn).performClick();
            assertEquals(f[1], ShadowToast.getTextOfLatestToast());
            assertTrue(field.hasFocus());
            // One character over the limit, for example 51 for a 50-character field, gives the
            // too-long message. Setting exactly the limit afterwards lets the next field's check
            // be reached.
            field.setText("x".repeat((Integer) f[2] + 1));
            a.findViewById(R.id.saveBtn).performClick();
            assertEquals(f[3], ShadowToast.getTextOfLatestToast());
            field.setText("x".repeat((Integer) f[2]));
        }
        // pay builds a fresh activity and fills every field validly, so an unknown slot name
        // passes the input checks and fails only at signing.
        pay("nowhere");
        assertEquals("签名失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a2BackCloses() {
        PostAdActivity a = open("top");
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }
}
