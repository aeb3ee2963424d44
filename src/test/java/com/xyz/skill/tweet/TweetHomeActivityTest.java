/*
 * Robolectric tests that drive TweetHomeActivity against one TestBackend started for the whole
 * class. Before each test, reset() logs out, clears the draft state and restores the service root.
 * Each test then opens a fresh activity through open(), which returns only after the first feed
 * load has either drawn post rows or shown the failure box. Expected titles and counts are read
 * back from the backend through feed() instead of being written into the test, so the assertions
 * follow whatever data the backend serves.
 */
package com.xyz.skill.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.skill.R;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.time.Instant;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 首页技能贴列表（tab0）H1–H14：隐私同意、按标签浏览与缓存、加载更多、打开帖子与用户、关注点赞收藏、各入口 */
@RunWith(RobolectricTestRunner.class)
public class TweetHomeActivityTest {

    /**
     * Shared by every test in the class: started once in startBackend() and stopped in
     * stopBackend().
     */
    private static TestBackend backend;
    /**
     * The working service root, kept so tests that point WEB_SERVICE_ROOT at "/down" can be undone
     * by reset() before the next test.
     */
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
    public void reset() {
        Ui.logout();
        // h9 sets a trade type on the draft; clearing it here keeps that value out of later tests.
        AppConst.tweetEditState.clear();
        LesConst.WEB_SERVICE_ROOT = root;
    }

    private static TweetHomeActivity open() {
        TweetHomeActivity a = Robolectric.buildActivity(TweetHomeActivity.class, new Intent()).setup().get();
        // Waiting on either condition lets open() serve the failure cases too: with the "/down"
        // root no rows ever appear, and only the failure box ends the wait.
        Ui.waitFor(() -> hasRows(a) || a.findViewById(R.id.loadFailedBox).isShown());
        return a;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** 列表已排出帖子行（尾部的“加载中”行不算） */
    private static boolean hasRows(Activity a) {
        ListView lv = list(a);
        // Checking the first child for a tweetTitle view keeps a list that holds only the trailing
        // loading row from counting as loaded.
        return lv.getChildCount() > 0 && lv.getChildAt(0).findViewById(R.id.tweetTitle) != null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** 后端按某个标签给出的标题（第 s 条起的一页） */
    private static JSONArray feed(String tab, int s) throws Exception {
        // Asks for one page of 20 starting at index s and returns the "rl" array; for example,
        // feed("recommend", 20) is the second page, which h3 compares with the appended rows.
        return new JSONObject(backend.post("/tweets/search", Map.of("filter_type", tab, "s", "" + s, "l", "20"))).getJSONArray("rl");
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void h1PrivacyConsentIsKeptInMemoryAndOnlyWithStorageInTheFile() {
        // An empty consent file makes the activity ask again, so a consent dialog must appear.
        Utils.saveFile("privacy.skill.ini", "");
        open();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.confirmBtn).performClick();
        assertFalse(d.isShowing());
        // Without storage permission, confirming hides the dialog but leaves the file empty; the
        // consent is held only in memory.
        assertTrue(Utils.isNullOrEmpty(Utils.readTxtFile("privacy.skill.ini")));
        open();
        // The latest dialog is still d, so the second launch showed no new consent dialog.
        assertEquals(d, ShadowDialog.getLatestDialog());

        // 有存储权限时写入文件，下次启动（内存中的标志已没有）不再询问
        Ui.logout();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        open();
        Dialog d2 = ShadowDialog.getLatestDialog();
        d2.findViewById(R.id.confirmBtn).performClick();
        // With permission granted, the file now holds LesConst.YES as text, and that lets the next
        // launch skip the question.
        assertEquals("" + LesConst.YES, Utils.readTxtFile("privacy.skill.ini"));
        Ui.logout();
        open();
        assertEquals(d2, ShadowDialog.getLatestDialog());

        // 不同意：离开
        Utils.saveFile("privacy.skill.ini", "");
        TweetHomeActivity c = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        // Cancelling the consent dialog finishes the activity.
        assertTrue(c.isFinishing());
    }

    @Test
    public void h2TabsLoadTheirFeedAndReuseTheMinutesCache() throws Exception {
        TweetHomeActivity a = open();
        assertEquals(feed("recommend", 0).getJSONObject(0).getString("name"), text(list(a).getChildAt(0), R.id.tweetTitle));
        // 行上的评论数与帖子页一致（103 有一条评论）
        JSONArray rows = feed("recommend", 0);
        int i = 0;
        while (rows.getJSONObject(i).getLong("id") != 103) i++;
        // After the selection and settle, post 103 is child 0, so the next checks read its row.
        list(a).setSelection(i);
        Ui.settle(100);
        String replies = new JSONObject(backend.post("/tweets/item", Map.of("item_id", "103"))).getJSONObject("item_info").getString("replies_count");
        assertEquals("1", replies);
        // The row shows the count, a space and the comment word, for example "1 " followed by
        // R.string.comment.
        assertEquals(replies + " " + a.getString(R.string.comment), text(list(a).getChildAt(0), R.id.repliesCount));
        // The tabs are clicked only once the main page is visible and the first guide box is gone.
        Ui.waitFor(() -> a.findViewById(R.id.mainPage).isShown() && !a.findViewById(R.id.guide0Box).isShown());
        String newest = feed("new", 0).getJSONObject(0).getString("name");
        // 缓存以当前分钟为键：这几步若跨了分钟，清掉缓存重来一次
        for (int attempt = 0; ; attempt++) {
            // Minute key as whole epoch minutes, for example 125 s gives minute 2.
            long minute = Instant.now().getEpochSecond() / 60;
            // Emptying "tabs_results" forces the first click on "new" to hit the backend, which is
            // why a loading dialog must show.
            a.getSharedPreferences("tabs_results", 0).edit().clear().commit();
            click(a, R.id.newTab);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            Ui.waitFor(() -> !loading.isShowing() && hasRows(a));
            assertEquals(newest, text(list(a).getChildAt(0), R.id.tweetTitle));

            // 附近：未登录没有结果，显示“暂无数据”
            click(a, R.id.nearbyTab);
            Ui.waitFor(() -> a.findViewById(R.id.loadFailedBox).isShown());
            assertEquals(a.getString(R.string.noData), text(a.getWindow().getDecorView(), R.id.loadFailedText));

            // 同一分钟再点“最新”：取缓存，不再请求（没有新的加载框）
            Dialog nearbyLoading = ShadowDialog.getLatestDialog();
            click(a, R.id.newTab);
            // A new minute means a different cache key and a fresh request, so the test waits for
            // that dialog to close and starts over.
            if (attempt == 0 && Instant.now().getEpochSecond() / 60 != minute) {
                Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
                continue;
            }
            assertEquals(nearbyLoading, ShadowDialog.getLatestDialog());
            Ui.waitFor(() -> hasRows(a));
            assertEquals(newest, text(list(a).getChildAt(0), R.id.tweetTitle));
            assertFalse(a.findViewById(R.id.loadFailedBox).isShown());
            return;
        }
    }

    @Test
    public void h3LoadMoreAppendsTheLastShortPageThenStops() throws Exception {
        TweetHomeActivity a = open();
        ListView lv = list(a);
        // 20 post rows plus the trailing loading row.
        assertEquals(20 + 1, lv.getCount());
        lv.setSelection(20);
        Ui.settle(100);
        // The scroll callback is called directly while the last row is selected, and that starts
        // loading the next page.
        a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page holds only 4 posts: 24 rows plus the loading row.
        Ui.waitFor(() -> lv.getCount() == 24 + 1);
        lv.setSelection(24);
        Ui.settle(100);
        assertEquals(feed("recommend", 20).getJSONObject(3).getString("name"),
                text(lv.getChildAt(lv.getChildCount() - 2), R.id.tweetTitle));
        a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Ui.settle(300);
        // After the short page no further page is fetched, so the count stays at 25.
        assertEquals(24 + 1, lv.getCount());
    }

    @Test
    public void h4h5RowsOpenThePostAndThePostersHome() throws Exception {
        TweetHomeActivity a = open();
        JSONObject top = feed("recommend", 0).getJSONObject(0);
        View row = list(a).getChildAt(0);
        // Both the whole row and its post area open TweetActivity with the post's id.
        for (int id : new int[]{R.id.listItem, R.id.rowTweet}) {
            row.findViewById(id).performClick();
            assertEquals(top.getString("id"), Ui.started(a, TweetActivity.class).getStringExtra("item_id"));
        }
        row.findViewById(R.id.posterName).performClick();
        assertEquals(top.getString("adder_id"),
                Ui.started(a, com.xyz.skill.user.UserHomeActivity.class).getStringExtra("user_id"));
    }

    @Test
    public void h6to9FollowLikeFavAndPostAskForLoginFirst() throws Exception {
        TweetHomeActivity a = open();
        View row = list(a).getChildAt(0);
        String likers = text(row, R.id.likersCount);
        for (View v : new View[]{row.findViewById(R.id.followBtn), row.findViewById(R.id.likeIcon),
                row.findViewById(R.id.favIcon), a.findViewById(R.id.iPost)}) {
            v.performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals(a.getString(R.string.not_login_tip), text(d.getWindow().getDecorView(), R.id.tipText));
            d.findViewById(R.id.actConfirm).performClick();
            Ui.started(a, com.xyz.skill.LoginOptionsActivity.class);
        }
        Ui.settle(200);
        // Nothing was sent: the like count is unchanged both in the row and on the backend, and no
        // other activity was started.
        assertEquals(likers, text(row, R.id.likersCount));
        assertEquals(likers, feed("recommend", 0).getJSONObject(0).getString("likers_count"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void h6h7h8FollowLikeAndFavouriteFromTheFeed() throws Exception {
        // Logs in as user 3, which is also the log_ui sent when the data is restored at the end.
        Ui.login(3, "carol");
        TweetHomeActivity a = open();
        ListView lv = list(a);
        JSONArray rows = feed("recommend", 0);
        String adder = rows.getJSONObject(0).getString("adder_id");
        String id = rows.getJSONObject(0).getString("id");

        lv.getChildAt(0).findViewById(R.id.followBtn).performClick();
        Ui.waitFor(() -> text(lv.getChildAt(0), R.id.followBtn).equals(a.getString(R.string.lovedit)));
        // Rows 0 and 1 share a poster, so the followed state must also show on row 1 after
        // scrolling.
        assertEquals(adder, rows.getJSONObject(1).getString("adder_id"));
        lv.setSelection(1);
        Ui.settle(100);
        assertEquals(a.getString(R.string.lovedit), text(lv.getChildAt(0), R.id.followBtn));
        lv.setSelection(0);
        Ui.settle(100);

        // 点赞：图标与赞数按后端的回复重绘；再点取消
        String likers = rows.getJSONObject(0).getString("likers_count");
        // Expected count after liking, for example 5 becomes "6".
        String liked = rows.getJSONObject(0).getInt("likers_count") + 1 + "";
        lv.getChildAt(0).findViewById(R.id.likeIcon).performClick();
        Ui.waitFor(() -> text(lv.getChildAt(0), R.id.likersCount).equals(liked));
        ImageView like = lv.getChildAt(0).findViewById(R.id.likeIcon);
        // The icon's tag is "on" or "off" followed by the post id, and it records the drawn state.
        assertEquals("on" + id, like.getTag());
        assertEquals(R.drawable.ilike_on, shadowOf(like.getDrawable()).getCreatedFromResId());
        like.performClick();
        Ui.waitFor(() -> text(lv.getChildAt(0), R.id.likersCount).equals(likers));
        like = lv.getChildAt(0).findViewById(R.id.likeIcon);
        assertEquals("off" + id, like.getTag());
        assertEquals(R.drawable.ilike_off, shadowOf(like.getDrawable()).getCreatedFromResId());

        String favs = rows.getJSONObject(0).getInt("favers_count") + 1 + "";
        lv.getChildAt(0).findViewById(R.id.favIcon).performClick();
        Ui.waitFor(() -> text(lv.getChildAt(0), R.id.faversCount).equals(favs));

        // 还原
        for (String path : new String[]{"/users/item/follow", "/tweets/addfavorite"})
            backend.post(path, Map.of("log_ui", "3", "user_id", adder, "item_id", id));
    }

    @Test
    public void h9PostingStartsFromAnEmptyDraft() {
        Ui.login(1, "alice");
        // A leftover trade type in the draft must be cleared when a new post is started.
        AppConst.tweetEditState.setTradeType("sale");
        TweetHomeActivity a = open();
        click(a, R.id.postNewBox);
        Ui.started(a, AddTweetActivity.class);
        // Opening AddTweetActivity from postNewBox empties the draft first.
        assertNull(AppConst.tweetEditState.getTradeType());
    }

    @Test
    public void h10to12CategorySearchAndTransactionCentre() {
        TweetHomeActivity a = open();
        click(a, R.id.browseByBox);
        Ui.started(a, com.xyz.skill.CategoryNavActivity.class);
        click(a, R.id.searchBox);
        Ui.started(a, SearchHintActivity.class);
        click(a, R.id.iTxCenter);
        // These three entries work without a login.
        Ui.started(a, com.xyz.skill.TxCenterActivity.class);
    }

    @Test
    public void h13NoConnectionShowsRetryAndEachLoadItsMessage() {
        // With the broken root the first load fails and shows the no-connection text.
        LesConst.WEB_SERVICE_ROOT = root + "/down";
        TweetHomeActivity a = open();
        assertEquals(a.getString(R.string.CONN_NOT_AVAILABLE), text(a.getWindow().getDecorView(), R.id.loadFailedText));
        click(a, R.id.refreshBtn);
        // Retry restarts the tab host on "tab0" rather than reloading in place.
        assertEquals("tab0", Ui.started(a, com.xyz.skill.TabMainActivity.class).getStringExtra("tab"));
        click(a, R.id.newTab);
        // Switching tabs while the connection is down gives the unloaded-data toast.
        Ui.toast(a.getString(R.string.DATA_UNLOADED));

        // 翻页失败
        LesConst.WEB_SERVICE_ROOT = root;
        TweetHomeActivity b = open();
        // The root is broken only after the first page has loaded, so the failure hits the page
        // load alone.
        LesConst.WEB_SERVICE_ROOT = root + "/down";
        list(b).setSelection(20);
        Ui.settle(100);
        b.onScrollStateChanged(list(b), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Ui.toast(b.getString(R.string.CONN_NOT_AVAILABLE));
        // A failed page load adds nothing: still 20 rows plus the loading row.
        assertEquals(20 + 1, list(b).getCount());
    }

    @Test
    public void h14BackLeaves() {
        TweetHomeActivity a = open();
        // The key event is passed straight to onKeyDown.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
