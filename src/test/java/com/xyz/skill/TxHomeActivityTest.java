/*
 * Robolectric tests for TxHomeActivity's product list, run against one TestBackend that is started
 * before the class and stopped after it. Each test opens a new activity through open(), drives it
 * with clicks, scroll callbacks and dialogs, and reads back what it shows through shown(), which
 * walks the adapter's two-column rows. The backend and the saved service root are static state
 * shared by every test. reset() logs out and restores the root before each test because some tests
 * point the root at a failing path. The tap and filter steps wait for the activity's progress
 * dialog to close, so the assertions that follow see the reloaded list.
 */
package com.xyz.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 交易首页（tab1）X1–X15：按标签、分类、筛选浏览产品，加载更多，打开产品与用户，收藏 */
@RunWith(RobolectricTestRunner.class)
public class TxHomeActivityTest {

    /**
     * Shared by all tests in the class: created once in startBackend and stopped once in
     * stopBackend.
     */
    private static TestBackend backend;
    /**
     * The service root as it stands after the backend starts, kept so that tests which redirect
     * LesConst.WEB_SERVICE_ROOT can be undone.
     */
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
        // Read after TestBackend.start() returns, so the value reset() restores is whatever root
        // is in effect once the backend is up.
        root = LesConst.WEB_SERVICE_ROOT;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        // Logging out first keeps login-dependent results, such as the follow tab and favourite
        // state, from carrying over from an earlier test.
        Ui.logout();
        // Undoes any redirection left by a previous test, for example the root + "/down" used in
        // x14.
        LesConst.WEB_SERVICE_ROOT = root;
    }

    private static TxHomeActivity open() {
        // setup() takes the activity through create, start and resume. The wait then blocks until
        // mainPage is visible, which the tests treat as the end of the first load; x14 shows this
        // also happens when that load fails.
        TxHomeActivity a = Robolectric.buildActivity(TxHomeActivity.class).setup().get();
        Ui.waitFor(() -> a.findViewById(R.id.mainPage).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Categories arrive separately from the product list; a non-null grid adapter marks that they
     * are there. Tests that need the grid or the filter dialog's category list call this first.
     */
    private static GridView catsLoaded(TxHomeActivity a) {
        GridView grid = a.findViewById(R.id.categoriesGrid);
        Ui.waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    /** 列表中看到的产品名，逐行左右两列 */
    private static List<String> shown(TxHomeActivity a) {
        // Each row adds its left name and adds the right name only when colItem1 is visible, so a
        // row with a hidden right column contributes one name.
        List<String> names = new ArrayList<>();
        ListAdapter ad = a.getListAdapter();
        // A null adapter yields an empty list instead of throwing, which is what an empty result
        // is checked against.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            View row = row(a, i);
            names.add(text(row, R.id.proName0));
            if (row.findViewById(R.id.colItem1).getVisibility() == View.VISIBLE) names.add(text(row, R.id.proName1));
        }
        return names;
    }

    private static View row(TxHomeActivity a, int i) {
        // Asks the adapter for a view with no view to recycle, so the row reflects the adapter's
        // current data rather than any view built earlier.
        return a.getListAdapter().getView(i, null, a.getListView());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Resolves the id and delegates, so both overloads share the same wait.
     */
    private static void tap(TxHomeActivity a, int id) {
        tap(a, a.findViewById(id));
    }

    private static void tap(TxHomeActivity a, View v) {
        v.performClick();
        // Waiting for the progress dialog to close lets callers assert on the list after the
        // reload that the click starts.
        Ui.waitFor(() -> !a.progressDialog.isShowing());
    }

    /** 滚到加载更多的脚注（表头 0、各行、脚注）并停下 */
    private static void scrollToFooter(TxHomeActivity a) {
        // Positions run header 0, then one per adapter row, then the footer. With 5 rows the
        // footer is at position 6, which is count + 1.
        int footer = a.getListAdapter().getCount() + 1;
        // Reports all items from position 0 through the footer as visible: with footer 6 this is
        // onScroll(view, 0, 7, 7).
        a.onScroll(a.getListView(), 0, footer + 1, footer + 1);
        // State 0 is AbsListView's idle scroll state; the list stops with the footer in view,
        // which is the trigger for loading more.
        a.onScrollStateChanged(a.getListView(), 0);
    }

    @Test
    public void x1x2BrowseByTopTabsAndOpenShops() {
        TxHomeActivity a = open();
        List<String> all = shown(a);
        // The unfiltered first page holds 10 products; later tests compare against this size to
        // tell that a filter was cleared.
        assertEquals(10, all.size());
        assertEquals("跑步训练课程", all.get(0));
        assertFalse(all.contains("英文资料翻译任务"));

        tap(a, R.id.tabBuy);
        // Uses the tap helper so the three buy requests are read only after the tab's reload
        // finishes.
        assertEquals(Arrays.asList("求购英文绘本音频", "求购字体授权", "求购摄影修图预设"), shown(a));
        TextView buy = a.findViewById(R.id.tabBuy);
        // The selected tab is marked by its text colour, compared here against the black colour
        // resource.
        assertEquals(a.getResources().getColor(R.color.black), buy.getCurrentTextColor());

        // Login happens after the activity is open, so the follow tab must use the login state at
        // the time it is tapped; the list shows products from the user alice follows.
        Ui.login(1, "alice");   // alice 关注了 bob
        tap(a, R.id.tabFollow);
        assertEquals(Arrays.asList("求购英文绘本音频", "雅思真题解析", "英语听力素材包"), shown(a));

        // Plain performClick: the only check is that ShopHomeActivity is started, so there is no
        // reload to wait for.
        a.findViewById(R.id.tabShop).performClick();
        Ui.started(a, com.xyz.skill.shop.ShopHomeActivity.class);
    }

    @Test
    public void x3CategoryStripAndGridToggleTheFilter() {
        TxHomeActivity a = open();
        GridView grid = catsLoaded(a);
        // 固定分类条：点一次按分类筛选，再点同一分类清除
        View music = ((LinearLayout) a.findViewById(R.id.fixedTabsInnerBox)).getChildAt(1).findViewById(R.id.tabInnerItem);
        assertTrue(music.isShown());
        assertEquals("音乐", ((TextView) music).getText().toString());
        // The first tap filters to the two music products; tapping the same tab again clears the
        // filter and restores the 10-product page.
        tap(a, music);
        assertEquals(Arrays.asList("原创伴奏音频", "吉他谱合集"), shown(a));
        tap(a, music);
        assertEquals(10, shown(a).size());
        assertTrue(music.isShown());

        // 表头的分类宫格：同样切换，分类条收起
        View cell = grid.getAdapter().getView(0, null, grid);
        // The grid is clicked by item, which the tap helper does not cover, so the progress wait
        // is repeated by hand.
        grid.performItemClick(cell, 0, 0);
        Ui.waitFor(() -> !a.progressDialog.isShowing());
        assertEquals(Arrays.asList("原创伴奏音频", "吉他谱合集"), shown(a));
        // Filtering from the header grid hides the fixed strip, unlike filtering from the strip
        // itself.
        assertFalse(music.isShown());
        grid.performItemClick(cell, 0, 0);
        Ui.waitFor(() -> !a.progressDialog.isShowing());
        assertEquals(10, shown(a).size());
    }

    @Test
    public void x4FilterDialogPicksAndUnpicksACategory() {
        TxHomeActivity a = open();
        catsLoaded(a);
        a.findViewById(R.id.filterBox).performClick();
        // The same dialog object is reused after filterBox is clicked again later in this test, so
        // later clicks go to this reference.
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.pickCategory).performClick();
        // Item 1 in the category list is 语言, which the picked label confirms before the filter is
        // applied.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("语言", text(filter.getWindow().getDecorView(), R.id.categoryPicked));
        filter.findViewById(R.id.confirmFilter).performClick();
        Ui.waitFor(() -> !a.progressDialog.isShowing());
        assertEquals(Arrays.asList("求购英文绘本音频", "雅思真题解析", "英语听力素材包"), shown(a));

        // 选了分类又取消，确定后不再按分类筛选
        a.findViewById(R.id.filterBox).performClick();
        filter.findViewById(R.id.pickCategory).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // unpickCategory clears the choice just made, so confirming reloads without a category
        // filter and shows 10 products again.
        filter.findViewById(R.id.unpickCategory).performClick();
        filter.findViewById(R.id.confirmFilter).performClick();
        Ui.waitFor(() -> !a.progressDialog.isShowing());
        assertEquals(10, shown(a).size());

        a.findViewById(R.id.filterBox).performClick();
        // closePopup dismisses the dialog without confirming, so no reload follows.
        filter.findViewById(R.id.closePopup).performClick();
        assertFalse(filter.isShowing());
    }

    @Test
    public void x4CachedCategoriesArePickedWithoutASecondStrip() {
        TxHomeActivity first = open();
        // The first activity loads the categories, which the second activity then reads from
        // cache.
        catsLoaded(first);
        // Strip size after one load, used to show that the cached path does not add a second set
        // of tabs.
        int tabs = ((LinearLayout) first.findViewById(R.id.fixedTabsInnerBox)).getChildCount();
        // 半小时内再打开用缓存的分类：筛选框直接列出，分类条不重复
        TxHomeActivity a = open();
        a.findViewById(R.id.filterBox).performClick();
        // No catsLoaded wait here: the category list must open at once because the categories come
        // from cache.
        ShadowDialog.getLatestDialog().findViewById(R.id.pickCategory).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Lets pending work run, so any duplicate tabs would be added before the count is
        // compared.
        Ui.settle(300);
        assertEquals(tabs, ((LinearLayout) a.findViewById(R.id.fixedTabsInnerBox)).getChildCount());
    }

    @Test
    public void x6LoadMoreStartsAfterTheProductsShown() {
        TxHomeActivity a = open();
        assertEquals(10, shown(a).size());
        scrollToFooter(a);
        // Waits for the appended product rather than a progress dialog, since the load-more
        // request is started by the scroll callbacks.
        Ui.waitFor(() -> shown(a).size() == 11);
        // The new product is at index 10, after the ten already shown, so the next page starts
        // where the shown list ends and does not repeat it.
        assertEquals("吉他谱合集", shown(a).get(10));
    }

    @Test
    public void x7x10OpenProductAndPoster() {
        TxHomeActivity a = open();
        View first = row(a, 0);
        // The left column of the first row is product 211.
        first.findViewById(R.id.colItem0).performClick();
        assertEquals("211", Ui.started(a, com.xyz.skill.product.ProductActivity.class).getStringExtra("pro_id"));
        // List position 1, not 0, because the header occupies position 0; it opens the same
        // product as the column click.
        a.getListView().performItemClick(first, 1, 0);
        assertEquals("211", Ui.started(a, com.xyz.skill.product.ProductActivity.class).getStringExtra("pro_id"));
        // The poster name in the right column opens that poster's user page, user 3.
        first.findViewById(R.id.posterName1).performClick();
        assertEquals("3", Ui.started(a, com.xyz.skill.user.UserHomeActivity.class).getStringExtra("user_id"));
    }

    @Test
    public void x11FavouriteNeedsLoginThenFlipsAndIsStored() throws Exception {
        TxHomeActivity a = open();
        View col = row(a, 0);
        // Logged out: the favourite click shows the not-logged-in tip dialog and leaves the count
        // at 1.
        col.findViewById(R.id.favsIcon0).performClick();
        assertEquals(a.getString(R.string.not_login_tip), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tipText));
        assertEquals("1", text(col, R.id.favsCount0));

        Ui.login(4, "dave");
        col.findViewById(R.id.favsIcon0).performClick();
        // After login the count goes from 1 to 2, and the icon tag combines the on state with the
        // product id as "on211".
        assertEquals("2", text(col, R.id.favsCount0));
        assertEquals("on211", col.findViewById(R.id.favsIcon0).getTag());
        // A row built fresh from the adapter carries the same tag, so the adapter's data changed
        // and not only the clicked view.
        assertEquals("on211", row(a, 0).findViewById(R.id.favsIcon0).getTag());
        // Confirms on the server side: queries as user 4 with l set to 1 and waits until the reply
        // marks the product faved.
        Ui.waitFor(() -> backend.post("/app/search", Map.of("product_type", "digital", "log_ui", "4", "l", "1"))
                .contains("\"faved\":1"));
    }

    @Test
    public void x12x13x15SearchPostAndBackKey() {
        TxHomeActivity a = open();
        a.findViewById(R.id.iSearch).performClick();
        // The search screen is opened with search_type "digital", matching this list's product
        // type.
        assertEquals("digital", Ui.started(a, com.xyz.skill.product.SearchHintActivity.class).getStringExtra("search_type"));
        a.findViewById(R.id.iPost).performClick();
        Ui.started(a, com.xyz.skill.product.AddProductActivity.class);
        // One full back press, down then up, leaves the activity running.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
    }

    @Test
    public void x14FailuresRetryAndEmptyList() {
        // 首次加载失败：引导层照样退去，显示失败框；重试打开 tab1
        LesConst.WEB_SERVICE_ROOT = root + "/down";
        // open() still returns because mainPage becomes visible after a failed load.
        TxHomeActivity failed = open();
        assertEquals(failed.getString(R.string.CONN_NOT_AVAILABLE), text(failed.getWindow().getDecorView(), R.id.loadFailedText));
        failed.findViewById(R.id.refreshBtn).performClick();
        // Refresh does not reload in place; it starts TabMainActivity on tab1.
        assertEquals("tab1", Ui.started(failed, TabMainActivity.class).getStringExtra("tab"));

        LesConst.WEB_SERVICE_ROOT = root;
        TxHomeActivity a = open();
        // The first load succeeds with the working root, then the root is broken so only later
        // loads fail.
        LesConst.WEB_SERVICE_ROOT = root + "/down";
        tap(a, R.id.tabSell);
        // A failing tab switch keeps the page and reports through the DATA_UNLOADED toast instead
        // of the failure box.
        assertEquals(a.getString(R.string.DATA_UNLOADED), ShadowToast.getTextOfLatestToast());
        scrollToFooter(a);
        // Load more under the broken root reports the connection message through a toast.
        Ui.toast(a.getString(R.string.CONN_NOT_AVAILABLE));

        // 未登录的关注标签没有结果：“暂无数据”，刷新按钮不可点
        LesConst.WEB_SERVICE_ROOT = root;
        // Logged out, the follow tab has no results.
        tap(a, R.id.tabFollow);
        assertEquals(0, shown(a).size());
        // The empty result reuses the failure text view with noData and disables refresh, since
        // reloading would give the same empty list.
        assertEquals(a.getString(R.string.noData), text(a.getWindow().getDecorView(), R.id.loadFailedText));
        assertFalse(a.findViewById(R.id.refreshBtn).isClickable());
    }
}
