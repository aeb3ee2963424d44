/*
 * Drives LoginOptionsActivity under Robolectric against the local back-end replacement, clicking
 * each login option and checking which screen it starts, the extras it passes, and the dialogs,
 * toasts and login state that follow. One back end serves the whole class. Before each test the
 * user is logged out and the service root is restored, because some tests point it at a closed
 * port. Storage permission is granted or withheld when the activity is built, and that decides
 * whether the QQ and Weibo options show a permission prompt first.
 */
package com.xyz.skill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.tauth.Tencent;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 登录方式 L1–L5：手机、邮箱、QQ、微博登录与存储权限提示、返回 */
@RunWith(RobolectricTestRunner.class)
public class LoginOptionsActivityTest {

    /**
     * Both storage permissions are granted together by open(true). They are also the exact array,
     * in this order, that must be requested when the prompt is confirmed.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static TestBackend backend;
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
        // Kept so that reset can undo tests that point the service root at an unreachable port.
        root = LesConst.WEB_SERVICE_ROOT;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        Ui.logout();
        LesConst.WEB_SERVICE_ROOT = root;
    }

    private static LoginOptionsActivity open(boolean storageGranted) {
        if (storageGranted) {
            // Granted before the activity is built. Without it, a QQ or Weibo click shows the
            // storage prompt first, as l3l4StoragePermissionPromptBeforeQqOrWeibo checks.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        return Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
    }

    private static Intent waitForStart(LoginOptionsActivity a, Class<?> target) {
        // The next screen may be started only after a back-end reply, so this polls until
        // Robolectric has recorded a started activity before checking its target.
        Ui.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return Ui.started(a, target);
    }

    @Test
    public void l1MobileOpensSignUpByMobile() {
        LoginOptionsActivity a = open(false);
        a.findViewById(R.id.mobileWrap).performClick();
        assertEquals(AppConst.MOBILE, waitForStart(a, SignUpByMobileOrSnsActivity.class).getStringExtra("type"));
    }

    @Test
    public void l2EmailOpensSignUp() {
        LoginOptionsActivity a = open(false);
        a.findViewById(R.id.emailWrap).performClick();
        waitForStart(a, SignUpActivity.class);
    }

    @Test
    public void l3QqLoginChecksTheAccountThenSignsUpWithOpenIdAndNickname() {
        LoginOptionsActivity a = open(true);
        a.findViewById(R.id.qqWrap).performClick();
        // The QQ account is checked against the back end first. The confirm button of the
        // resulting dialog leads on to sign-up with the QQ open id and nickname.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmIt).performClick();
        Intent next = waitForStart(a, SignUpByMobileOrSnsActivity.class);
        assertEquals(AppConst.SNS, next.getStringExtra("type"));
        assertEquals(AppConst.SNS_QQ, next.getStringExtra("sns_type"));
        assertEquals("QQTEST0000000001", next.getStringExtra("open_id"));
        assertEquals("测试QQ用户", next.getStringExtra("nickname"));
        assertEquals("技能交换在线市场", Tencent.lastQzoneParams.getString("title"));
    }

    @Test
    public void l4WeiboUnboundAccountOffersSignUp() {
        // 替身的默认微博帐号 1000000001 未绑定
        LoginOptionsActivity a = open(true);
        a.findViewById(R.id.weiboWrap).performClick();
        // The authorisation toast is read straight after the click, without waiting, so it must be
        // shown synchronously.
        assertEquals("微博授权成功", ShadowToast.getTextOfLatestToast());
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmIt).performClick();

        Intent next = waitForStart(a, SignUpByMobileOrSnsActivity.class);
        assertEquals(AppConst.SNS, next.getStringExtra("type"));
        assertEquals(AppConst.SNS_SINA_WEIBO, next.getStringExtra("sns_type"));
        assertEquals("1000000001", next.getStringExtra("open_id"));
        // additional_info carries the Weibo account as JSON with a numeric id.
        assertEquals("{\"id\":1000000001}", next.getStringExtra("additional_info"));
        // Offering sign-up also finishes the login options screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void l4WeiboBoundAccountLogsInAndCloses() {
        // IWBAPI.accountUid decides which Weibo account is reported. It is restored in finally, so
        // later tests get the unbound default even if building or clicking throws.
        String unbound = IWBAPI.accountUid;
        IWBAPI.accountUid = "5001";  // 小艾绑定的微博
        LoginOptionsActivity a;
        try {
            a = open(true);
            a.findViewById(R.id.weiboWrap).performClick();
        } finally {
            IWBAPI.accountUid = unbound;
        }
        // A bound account gets no dialog: the user is logged in directly, and the uid file then
        // holds the new user id.
        Ui.toast("登录成功");
        assertTrue(AppConst.userState.isLoggedIn());
        assertEquals(1, AppConst.userState.getUserId());
        // log_uid.skill.ini is the same file that TabMainActivityTest t5 uses for silent login by
        // saved id.
        assertEquals("1", Utils.readTxtFile("log_uid.skill.ini"));
        assertTrue(a.isFinishing());
        // The in-progress login flag is cleared once the login has finished.
        assertFalse(AppConst.userState.getIsLogining());
    }

    @Test
    public void l4WeiboCheckCancelAndNoConnection() throws Exception {
        LoginOptionsActivity a = open(true);
        a.findViewById(R.id.weiboWrap).performClick();
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Cancelling the account-check dialog finishes the screen without starting any other.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelIt).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // 后端连不上：一个刚关闭的端口
        try (ServerSocket free = new ServerSocket(0)) {
            LesConst.WEB_SERVICE_ROOT = "http://localhost:" + free.getLocalPort();
        }
        LoginOptionsActivity b = open(true);
        b.findViewById(R.id.weiboWrap).performClick();
        // A connection failure shows the network toast, keeps the screen open and clears the
        // in-progress flag.
        Ui.toast("网络不给力，请检查网络后重试");
        assertFalse(b.isFinishing());
        assertFalse(AppConst.userState.getIsLogining());
    }

    @Test
    public void l3l4StoragePermissionPromptBeforeQqOrWeibo() {
        LoginOptionsActivity a = open(false);
        a.findViewById(R.id.qqWrap).performClick();
        // Without the permission, the prompt is shown on the click itself, before any login
        // starts.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.login_storage_hint), ((TextView) d.findViewById(R.id.tipText)).getText().toString());

        // 授权：请求权限，不登录
        d.findViewById(R.id.actConfirm).performClick();
        assertFalse(d.isShowing());
        assertArrayEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action.
        // Taking it here lets the null check below prove that confirming started nothing else.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Gives any delayed login time to start; none should.
        Ui.settle(200);
        assertNull(shadowOf(a).getNextStartedActivity());

        // 不授权：照样登录，查帐号
        a.findViewById(R.id.qqWrap).performClick();
        // Declining still goes on with the QQ login, which ends in the account-check dialog with
        // its confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.actCancel).performClick();
        Ui.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirmIt) != null);
    }

    @Test
    public void l5BackCloses() {
        LoginOptionsActivity a = open(false);
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }
}
