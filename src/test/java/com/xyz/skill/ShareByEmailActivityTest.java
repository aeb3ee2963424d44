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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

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
        root = LesConst.WEB_SERVICE_ROOT;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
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
    public void sendsTheProductThroughTheBackEndThenCloses() throws Exception {
        // 后端替身把发件箱的每封信打印出来，经 TestBackend 转到本进程的 System.out
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true, "UTF-8"));
        ShareByEmailActivity a;
        try {
            a = open();
            assertEquals("英语口语陪练", field(a, R.id.inp3).getText().toString());
            assertEquals("每周两次，线上进行", field(a, R.id.inp4).getText().toString());
            field(a, R.id.inp1).setText("bob@example.com");
            field(a, R.id.inp2).setText("carol@example.com");
            a.findViewById(R.id.submit).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertEquals("正在发送…", ((TextView) loading.findViewById(R.id.loadingText)).getText().toString());
            Ui.waitFor(a::isFinishing);
            assertFalse(loading.isShowing());
            assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
            Ui.waitFor(() -> log.toString().contains("outbox: "));
        } finally {
            System.setOut(out);
        }
        String line = log.toString(StandardCharsets.UTF_8.name());
        JSONObject mail = new JSONObject(line.substring(line.indexOf("outbox: ") + 8).split("\n")[0]);
        assertEquals("201", mail.getString("product_id"));
        assertEquals("bob@example.com", mail.getString("to"));
        assertEquals("carol@example.com", mail.getString("cc"));
        assertEquals("英语口语陪练", mail.getString("title"));
        assertEquals("每周两次，线上进行", mail.getString("detail"));
        assertEquals("1", mail.getString("user_id"));
    }

    @Test
    public void recipientThenSubjectAreRequired() {
        ShareByEmailActivity a = open();
        a.findViewById(R.id.submit).performClick();
        assertEquals("请填写收件人", ShadowToast.getTextOfLatestToast());
        field(a, R.id.inp1).setText("bob@example.com");
        field(a, R.id.inp3).setText("");
        a.findViewById(R.id.submit).performClick();
        assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableBackEndSaysSendFailedAndStays() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            LesConst.WEB_SERVICE_ROOT = "http://localhost:" + free.getLocalPort();
        }
        ShareByEmailActivity a = open();
        field(a, R.id.inp1).setText("bob@example.com");
        a.findViewById(R.id.submit).performClick();
        Ui.waitFor(() -> "发送失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void backCloses() {
        ShareByEmailActivity a = open();
        a.findViewById(R.id.backBtnBox).performClick();
        assertTrue(a.isFinishing());
    }
}
