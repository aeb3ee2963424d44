/*
 * Robolectric tests of the notices screen, run against one back-end process that is started once
 * for the class. Before each test the logged-in user and the service root are reset. Each test
 * then builds the activity and waits for the loading box to hide before it reads list rows, the
 * footer, order links, and the empty or error boxes. User 1 has twelve notices, shown ten at a
 * time, user 2 has two order notices and user 3 has none. Error replies come from pointing the
 * service root at other routes, and a lost connection from pointing it at a port where nothing
 * listens.
 */
package com.xyz.skill.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.skill.LoginActivity;
import com.xyz.skill.R;
import com.xyz.skill.profile.order.OrderToActivity;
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
import org.robolectric.shadows.ShadowToast;

/** 系统通知 N1–N5：登录门槛、列表、加载更多、订单通知、出错与重试 */
@RunWith(RobolectricTestRunner.class)
public class MyNoticesActivityTest {

    private static TestBackend backend;
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
        // Holds the root as TestBackend.start left it, so reset can undo tests that point
        // WEB_SERVICE_ROOT at other routes or at a closed port.
        root = LesConst.WEB_SERVICE_ROOT;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        // The user state is static and would carry over between tests, so each test starts logged
        // out and logs in itself when it needs a user.
        Ui.logout();
        LesConst.WEB_SERVICE_ROOT = root;
    }

    private static MyNoticesActivity open() {
        // setup() runs create, start and resume, so the notices request has already gone out when
        // this returns, but its reply has not been handled yet.
        return Robolectric.buildActivity(MyNoticesActivity.class).setup().get();
    }

    /** 打开并等到列表从后端返回 */
    private static MyNoticesActivity openLoaded() {
        MyNoticesActivity a = open();
        // The loading box goes GONE once the reply is handled, whether it succeeded or not, which
        // is why the error tests also open through this helper.
        Ui.waitFor(() -> a.findViewById(R.id.dataLoadingBox).getVisibility() == View.GONE);
        return a;
    }

    private static int rows(MyNoticesActivity a) {
        // A screen that has no adapter yet counts as zero rows instead of throwing.
        return a.getListAdapter() == null ? 0 : a.getListAdapter().getCount();
    }

    private static String rowText(MyNoticesActivity a, int child) {
        // Reads a laid-out child view, so only rows currently on screen can be read; child 0 is
        // the top row.
        return ((TextView) a.getListView().getChildAt(child).findViewById(R.id.msgDetail)).getText().toString();
    }

    /** 滑到列表底部（页脚）并停下 */
    private static void scrollToFooter(MyNoticesActivity a) {
        ListView list = a.getListView();
        // The last position is the footer, so selecting it brings the footer into view.
        list.setSelection(list.getCount() - 1);
        // Gives the list time to lay out after the jump, before the idle callback inspects which
        // rows are visible.
        Ui.settle(100);
        // The idle scroll state is reported directly, because the screen's load-more check runs
        // from this callback.
        a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void assertLoginWithTip(MyNoticesActivity a) {
        // The login screen must be the very next activity started, and it must carry the tip
        // extra.
        assertEquals("请先登录你的帐户", Ui.started(a, LoginActivity.class).getStringExtra("tip"));
    }

    @Test
    public void n1LoggedOutGoesToLoginWithTheTip() {
        MyNoticesActivity a = open();
        assertLoginWithTip(a);
        assertEquals(View.GONE, a.findViewById(R.id.dataLoadingBox).getVisibility());
    }

    @Test
    public void n1ListsTheNewestTenNotices() {
        Ui.login(1, "alice");
        MyNoticesActivity a = openLoaded();
        assertEquals(10, rows(a));
        // Newest first: with twelve notices, the top row is the twelfth.
        assertEquals("欢迎使用技能交换市场，第12条通知", rowText(a, 0));
        assertEquals(View.GONE, a.findViewById(R.id.noResultsFoundBox).getVisibility());
    }

    @Test
    public void n3FooterLoadsTheLastTwoThenStopsAtTheLastPage() {
        Ui.login(1, "alice");
        MyNoticesActivity a = openLoaded();
        scrollToFooter(a);
        // The first ten rows plus the last two notices, which arrive as the next page.
        Ui.waitFor(() -> rows(a) == 12);
        // Row 11, the twelfth item, is the oldest notice, with id 401.
        assertEquals(401L, ((org.json.JSONObject) a.getListAdapter().getItem(11)).optLong("id"));
        scrollToFooter(a);
        // A second footer scroll must add nothing, because there is no further page; the settle
        // gives any stray reply time to arrive before the count is checked.
        Ui.settle(300);
        assertEquals(12, rows(a));
    }

    @Test
    public void n2OrderNoticeOpensItsOrder() {
        Ui.login(2, "bob");
        MyNoticesActivity a = openLoaded();
        assertEquals("订单 502 已发货", rowText(a, 0));
        assertEquals(2, rows(a));
        assertFalse(a.findViewById(R.id.loadingImg).isShown()); // 没有下一页，不显示“正在加载…”
        a.getListView().getChildAt(0).findViewById(R.id.viewOrderItem).performClick();
        // The row's order button passes the order id to the order screen as a string extra.
        assertEquals("502", Ui.started(a, OrderToActivity.class).getStringExtra("order_id"));
    }

    @Test
    public void n1NoNoticesShowsTheNoResultsBox() {
        Ui.login(3, "carol");
        MyNoticesActivity a = openLoaded();
        assertEquals(View.VISIBLE, a.findViewById(R.id.noResultsFoundBox).getVisibility());
        assertEquals(0, rows(a));
    }

    @Test
    public void n1FailureRepliesGoToLoginOrToastTheirText() {
        Ui.login(99, "ghost"); // 后端不认识的用户：会话无效
        assertLoginWithTip(openLoaded());
        // 后端的通知接口不会答 404/500：把根地址指向会这样回答的接口（查询串把应用的路径挡在外面）
        Ui.login(1, "alice");
        LesConst.WEB_SERVICE_ROOT = root + "/app/item?item_id=0&x=";
        openLoaded();
        // The toast shows the message text of the reply itself.
        assertEquals("产品不存在", ShadowToast.getTextOfLatestToast());
        LesConst.WEB_SERVICE_ROOT = root + "/profile/rechargefrombalance?item_id=202&x=";
        openLoaded();
        assertEquals("只能为自己发布的任务充值", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void n4NoConnectionShowsRetryWhichReopensTheScreen() throws Exception {
        Ui.login(1, "alice");
        try (ServerSocket free = new ServerSocket(0)) {
            // Binding port 0 picks a free port, and closing the socket at once leaves nothing
            // listening there, so every request is refused.
            LesConst.WEB_SERVICE_ROOT = "http://localhost:" + free.getLocalPort();
        }
        MyNoticesActivity a = openLoaded();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadFailedBox).getVisibility());
        assertEquals("网络不给力，请检查网络后重试", ((TextView) a.findViewById(R.id.loadFailedText)).getText().toString());
        a.findViewById(R.id.refreshBtn).performClick();
        // Retry starts a new instance of this same screen instead of reloading in place.
        Ui.started(a, MyNoticesActivity.class);
    }

    @Test
    public void n5BackCloses() {
        Ui.login(1, "alice");
        MyNoticesActivity a = openLoaded();
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }
}
