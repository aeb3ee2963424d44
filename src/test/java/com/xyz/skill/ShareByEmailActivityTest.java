/*
 * Drives ShareByEmailActivity, which is opened with a product id, title and text and sends them
 * with the typed recipients to the back end. The send path is checked end to end: the loading
 * dialog, the success toast, the screen closing, and the mail that the back-end replacement prints
 * as an outbox line. It also checks that the recipient and then the subject are required, and that
 * an unreachable back end gives the failure toast. Each test restores the service root and logs in
 * as user 1.
 */
package com.xyz.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 邮件分享 E1–E2 */
@RunWith(RobolectricTestRunner.class)
public class ShareByEmailActivityTest {

    private static TestBackend backend;
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
        // Kept so that reset can undo the unreachable root set by the failure test.
        root = LesConst.WEB_SERVICE_ROOT;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        LesConst.WEB_SERVICE_ROOT = root;
        Ui.login(1, "alice");
    }

    private static ShareByEmailActivity open() {
        Intent intent = new Intent().putExtra("product_id", "201").putExtra("title", "英语口语陪练")
                .putExtra("text", "每周两次，线上进行");
        return Robolectric.buildActivity(ShareByEmailActivity.class, intent).setup().get();
    }

    private static TextView field(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void e1SendsTheProductThroughTheBackEndThenCloses() throws Exception {
        ShareByEmailActivity a = open();
        // The title and text from the intent prefill the subject and body fields.
        assertEquals("英语口语陪练", field(a, R.id.inp3).getText().toString());
        assertEquals("每周两次，线上进行", field(a, R.id.inp4).getText().toString());
        field(a, R.id.inp1).setText("bob@example.com");
        field(a, R.id.inp2).setText("carol@example.com");
        a.findViewById(R.id.submit).performClick();
        // The loading dialog is read right after submit, before any reply.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在发送…", ((TextView) loading.findViewById(R.id.loadingText)).getText().toString());
        Ui.waitFor(a::isFinishing);
        // The loading dialog is dismissed by the time the screen finishes.
        assertFalse(loading.isShowing());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // 后端替身把发件箱的每封信打印成一行
        Ui.waitFor(() -> backend.output().stream().anyMatch(l -> l.startsWith("outbox: ")));
        String line = backend.output().stream().filter(l -> l.startsWith("outbox: ")).findFirst().get();
        // Strips the prefix and parses the rest of the line as the mail's JSON.
        JSONObject mail = new JSONObject(line.substring("outbox: ".length()));
        assertEquals("201", mail.getString("product_id"));
        assertEquals("bob@example.com", mail.getString("to"));
        assertEquals("carol@example.com", mail.getString("cc"));
        assertEquals("英语口语陪练", mail.getString("title"));
        assertEquals("每周两次，线上进行", mail.getString("detail"));
        // user_id comes from the login in reset, not from the intent.
        assertEquals("1", mail.getString("user_id"));
    }

    @Test
    public void e1RecipientThenSubjectAreRequired() {
        ShareByEmailActivity a = open();
        a.findViewById(R.id.submit).performClick();
        assertEquals("请填写收件人", ShadowToast.getTextOfLatestToast());
        field(a, R.id.inp1).setText("bob@example.com");
        // The prefilled subject is cleared, so the second submit reaches the subject check with a
        // recipient present.
        field(a, R.id.inp3).setText("");
        a.findViewById(R.id.submit).performClick();
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        // Neither failed check shows the loading dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void e1UnreachableBackEndSaysSendFailedAndStays() throws Exception {
        // A just-closed free port, so the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            LesConst.WEB_SERVICE_ROOT = "http://localhost:" + free.getLocalPort();
        }
        ShareByEmailActivity a = open();
        field(a, R.id.inp1).setText("bob@example.com");
        a.findViewById(R.id.submit).performClick();
        Ui.toast("发送失败，请稍后再试");
        // The screen stays open after the failure.
        assertFalse(a.isFinishing());
    }

    @Test
    public void e2BackCloses() {
        ShareByEmailActivity a = open();
        // This screen's back control is backBtnBox, not backBtn.
        a.findViewById(R.id.backBtnBox).performClick();
        assertTrue(a.isFinishing());
    }
}
