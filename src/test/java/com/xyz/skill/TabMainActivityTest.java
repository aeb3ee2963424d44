/*
 * Checks TabMainActivity against a back end started with start(1): tab switching and label
 * colours, shared links, the update prompt and download, stored SDK keys, silent login, unread
 * badges and profile photo upload. Much of the state involved is static, such as login state,
 * AppConst.KVS and the pending photo map. So reset logs out, restores the service root and clears
 * KVS and pending photos before each test. Many steps wait on back-end replies with Ui.waitFor.
 * The silent-login test points the root at a listener that never answers.
 */
package com.xyz.skill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.skill.product.ProductActivity;
import com.xyz.skill.product.TaskActivity;
import com.xyz.skill.profile.AddUserPhotoActivity;
import com.xyz.skill.profile.MyInteractionListActivity;
import com.xyz.skill.profile.ProfileHomeActivity;
import com.xyz.skill.profile.order.match.MatchOrdersActivity;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;
import com.xyz.skill.tweet.TweetHomeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 启动页 T1–T7：切换分区、分享链接、更新、配置、静默登录、未读红点、头像上传 */
@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest {

    private static TestBackend backend;
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start(1);
        // Kept so that reset and the silent-login test can restore the real service root.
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
        // Cleared so that waits on WEIXIN_AS see only this launch's config reply.
        AppConst.KVS.clear();
        AddUserPhotoActivity.userPhotos.clear();
    }

    private static TabMainActivity open(Intent intent) {
        return Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
    }

    private static String shownTab(TabMainActivity a) {
        // Robolectric starts no activity inside a tab, so the shown section is read as the class
        // name in the current tab's content intent.
        return shadowOf(shadowOf(a.getTabHost()).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running delayed posts that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void pendingPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // Four bytes that begin with the PNG signature; t7 compares the same bytes after the
        // upload.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // t7 checks that this map is emptied by a successful upload and kept after a failed one.
        AddUserPhotoActivity.userPhotos.put(photo.getPath(), photo.getPath());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void t1TabsSwitchSectionsAndColourTheLabel() {
        TabMainActivity a = open(new Intent());
        assertEquals(TweetHomeActivity.class.getName(), shownTab(a));
        View bar = a.findViewById(R.id.tabsGroup);
        // At 1900 ms the tab bar is still hidden, and by 2100 ms it shows, which pins the delay
        // into that window.
        idle(1900);
        assertEquals(View.GONE, bar.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, bar.getVisibility());

        int[] tabs = {R.id.worldTab, R.id.msgTab, R.id.orderTab, R.id.mineTab, R.id.homeTab};
        Class<?>[] shown = {TxHomeActivity.class, MyInteractionListActivity.class, MatchOrdersActivity.class,
                ProfileHomeActivity.class, TweetHomeActivity.class};
        // For each tab, the matching section is shown and only the clicked label uses app_color;
        // the other four are grey.
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            assertEquals(shown[i].getName(), shownTab(a));
            for (int t : tabs) {
                int colour = a.getResources().getColor(t == tabs[i] ? R.color.app_color : R.color.grey);
                assertEquals(colour, ((TextView) a.findViewById(t)).getCurrentTextColor());
            }
        }

        // 其他入口带 tab 参数
        TabMainActivity me = open(new Intent().putExtra("tab", "tab4"));
        assertEquals(ProfileHomeActivity.class.getName(), shownTab(me));
        assertTrue(((RadioButton) me.findViewById(R.id.mineTab)).isChecked());
    }

    @Test
    public void t2SharedProductLinkOpensTheProductOrTask() {
        // item_type picks the screen, and item_id is passed on as pro_id.
        Object[][] links = {{"task", TaskActivity.class}, {"skill", ProductActivity.class}};
        for (Object[] link : links) {
            TabMainActivity a = open(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("skill://open?target=Product&item_id=205&item_type=" + link[0])));
            assertEquals("205", Ui.started(a, (Class<?>) link[1]).getStringExtra("pro_id"));
        }
        // A lower-case target with no item id, and a non-product target, both start nothing.
        for (String q : new String[]{"target=product&item_type=task", "target=user&item_id=205"}) {
            TabMainActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("skill://open?" + q)));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    /** 安装的是旧版本 0.9，后端报告 1.0 */
    private static TabMainActivity openOldVersion() {
        // Lowering the installed versionName makes the version the back end reports newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.xyz.skill").versionName = "0.9";
        AppConst.KVS.clear();
        TabMainActivity a = open(new Intent());
        // WEIXIN_AS appearing in KVS marks that this launch's config reply has been handled.
        Ui.waitFor(() -> AppConst.KVS.containsKey(AppConst.WEIXIN_AS));
        return a;
    }

    @Test
    public void t3UpdateLaterPostponesTheCheck() {
        openOldVersion();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("发现新版本", text(d, R.id.pageTitle));
        assertTrue(text(d, R.id.tipText).contains("修复已知问题"));

        long before = System.currentTimeMillis();
        d.findViewById(R.id.actCancel).performClick();
        assertFalse(d.isShowing());
        // Postponing stores the next check time in appv.skill.ini. It must lie three days,
        // 3*24*3600*1000 = 259200000 ms, after the click, within the test's timing window.
        long next = Long.parseLong(Utils.readTxtFile("appv.skill.ini"));
        long threeDays = 3L * 24 * 3600 * 1000;
        assertTrue(next >= before + threeDays && next <= System.currentTimeMillis() + threeDays);

        // 未到检查时间不提示，过了再提示
        openOldVersion();
        // The latest dialog is still the old one, so no new prompt appears before the saved time.
        assertEquals(d, ShadowDialog.getLatestDialog());
        // Setting the saved time one second before the click makes the check due again.
        Utils.saveFile("appv.skill.ini", "" + (before - 1000));
        openOldVersion();
        assertTrue(ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void t3UpdateDownloadsTheApkFromTheBackend() {
        // The download needs mounted external storage;
        // t3UpdateWithoutStorageClosesTheProgressAndSaysSo covers the unmounted case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TabMainActivity a = openOldVersion();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.actConfirm).performClick();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // 后端的安装包是 22 字节的空 zip
        Ui.waitFor(() -> progress.getMax() == 22 && progress.getProgress() == 22);
        // The file ending in skilludp.apk in external storage holds all 22 bytes.
        assertEquals(22, Environment.getExternalStorageDirectory().listFiles((dir, n) -> n.endsWith("skilludp.apk"))[0].length());
        // 先去"安装未知应用"设置页；签名不符，不安装
        Ui.waitFor(() -> !progress.isShowing());
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Only the settings screen is started; no install intent follows it.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void t3UpdateWithoutStorageClosesTheProgressAndSaysSo() {
        openOldVersion();
        // Unmounted after the prompt has appeared, just before confirming.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowDialog.getLatestDialog().findViewById(R.id.actConfirm).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Ui.waitFor(() -> !progress.isShowing());
        Ui.toast("操作失败，请稍后再试");
    }

    @Test
    public void t4ConfigStoresTheSdkKeys() {
        open(new Intent());
        Ui.waitFor(() -> AppConst.KVS.containsKey(AppConst.WEIXIN_AS));
        assertEquals("2045436852", AppConst.KVS.get(AppConst.WEIBO_AK));
        assertEquals("wx8a6f0c2d4e1b3579", AppConst.KVS.get(AppConst.WEIXIN_AK));
        // This launch shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void t5SilentLoginWithTheSavedNameAndPassword() {
        // Saved as name,password. The launch alone logs in with them.
        Utils.saveFile("log_ui.skill.ini", "alice,alice123");
        open(new Intent());
        Ui.waitFor(() -> AppConst.userState.isLoggedIn());
        assertEquals(1, AppConst.userState.getUserId());
        assertEquals(1, AppConst.userState.getIsMember());
        // The in-progress flag is cleared once the login is done.
        Ui.waitFor(() -> !AppConst.userState.getIsLogining());
    }

    @Test
    public void t5SilentLoginSendsOneRequestAtATimeThenRetries() throws Exception {
        // Only a saved user id, 3, with no name and password.
        Utils.saveFile("log_uid.skill.ini", "3");
        List<Socket> held = new CopyOnWriteArrayList<>();
        AtomicInteger logins = new AtomicInteger();
        ActivityController<TabMainActivity> c;
        // A loopback listener with a backlog of 50 that accepts connections but never replies, so
        // every request hangs until its socket is closed.
        try (ServerSocket gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // 只收请求、不回答
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = gate.accept();
                        held.add(s);
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        // Counts only silent-login request lines; other requests are held open
                        // too.
                        if (line != null && line.contains("/app/slientlogin")) logins.incrementAndGet();
                    }
                } catch (Exception ignored) {
                }
            }).start();
            LesConst.WEB_SERVICE_ROOT = "http://localhost:" + gate.getLocalPort();
            c = Robolectric.buildActivity(TabMainActivity.class).setup();
            Ui.waitFor(() -> logins.get() > 0);
            // Gives the app time to send any further login requests before counting.
            Ui.settle(300);
            int sent = logins.get();
            // 请求未返回时回到首页：不再发登录请求
            c.pause().resume();
            Ui.settle(500);
            assertEquals(sent, logins.get());
            // Closing the held sockets makes the pending requests fail.
            for (Socket s : held) s.close();
        }
        // 断开：登录失败，不提示
        Ui.waitFor(() -> !AppConst.userState.getIsLogining());
        assertFalse(AppConst.userState.isLoggedIn());
        assertNull(ShadowToast.getTextOfLatestToast());
        // 再回到首页时用保存的用户 id 登录
        LesConst.WEB_SERVICE_ROOT = root;
        c.pause().resume();
        Ui.waitFor(() -> AppConst.userState.isLoggedIn());
        assertEquals(3, AppConst.userState.getUserId());
        // The black list value 4 is what the back end returns for user 3.
        assertEquals("4", AppConst.userState.getBlackList());
    }

    @Test
    public void t6UnreadBadgesOnMessagesAndMe() {
        Ui.login(1, "小艾");
        ActivityController<TabMainActivity> c = Robolectric.buildActivity(TabMainActivity.class).setup();
        TextView msgs = c.get().findViewById(R.id.msgTab);
        TextView me = c.get().findViewById(R.id.mineTab);
        // 小艾有 2 条未读消息、3 条未读系统通知
        Ui.waitFor(() -> msgs.getText().toString().equals("消息 ●"));
        assertEquals("我的 ●", me.getText().toString());

        // Opening Messages and resuming clears its dot, while Me keeps its own.
        msgs.performClick();
        c.pause().resume();
        assertEquals("消息", msgs.getText().toString());
        assertEquals("我的 ●", me.getText().toString());
    }

    @Test
    public void t7ProfilePhotoUploadEndsOnTheMeTab() throws Exception {
        Ui.login(4, "大卫");
        pendingPhoto();

        // With the add_photo extra, the launch uploads the pending photo.
        TabMainActivity a = open(new Intent().putExtra("add_photo", "1"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog is read straight after launch, before any reply.
        assertEquals("正在上传照片…", shadowOf(progress).getMessage().toString());
        Ui.toast("保存成功");
        assertFalse(progress.isShowing());
        // On success the activity starts itself again with tab4 to land on Me, and the pending map
        // is emptied.
        assertEquals("tab4", Ui.started(a, TabMainActivity.class).getStringExtra("tab"));
        assertTrue(AddUserPhotoActivity.userPhotos.isEmpty());
        // 大卫原无头像
        String avatar = new JSONObject(backend.post("/users/item", Map.of("user_id", "4")))
                .getJSONObject("user_info").getString("avatar_raw");
        // The stored name starts with up under the website root and keeps the .png extension.
        assertTrue(avatar, avatar.startsWith(LesConst.WEBSITE_ROOT + "up") && avatar.endsWith(".png"));
        // 后端原样保存上传的字节；不存在的名字是 404
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, in.readAllBytes());
        }
        // A name that was never uploaded gives 404.
        assertEquals(404, ((HttpURLConnection) new URL(LesConst.WEBSITE_ROOT + "uploads/up999999.png").openConnection()).getResponseCode());
    }

    @Test
    public void t7UploadFailsWhenNotLoggedIn() throws Exception {
        // Logged out by reset, with no saved credentials.
        pendingPhoto();

        TabMainActivity a = open(new Intent().putExtra("add_photo", "1"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Ui.toast("照片上传失败，请稍后再试");
        assertFalse(progress.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A failed upload keeps the photo pending.
        assertEquals(1, AddUserPhotoActivity.userPhotos.size());

        // 存有帐号密码、登录尚在进行：照片凭帐号密码传上，登记时被拒
        Utils.saveFile("log_ui.skill.ini", "bob,bob123");
        // Set by hand, so the app treats a login as under way without one running.
        AppConst.userState.setIsLogining(true);
        open(new Intent().putExtra("add_photo", "1"));
        Ui.toast("请先登录");
        // The refused registration also leaves the photo pending.
        assertEquals(1, AddUserPhotoActivity.userPhotos.size());
    }
}
