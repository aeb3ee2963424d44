/*
 * Robolectric tests of the post detail screen, mostly on post 101, against one back-end process
 * shared by the whole class. Each test opens the screen and waits for the loading box to hide. It
 * then drives clicks, dialogs and touch swipes and checks views, the next started screen, toasts,
 * and the back end's own view of the post as read through post. Some tests post to the back end
 * directly, to set up data or to remove data they added, because later tests read the same post.
 * reset logs out and restores the service root before each test.
 */
package com.xyz.skill.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.skill.R;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;
import com.xyz.utils.JavascriptInterface;

import java.util.Map;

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
import org.robolectric.shadows.ShadowToast;

/** 技能贴详情 D1–D16：内容与滑块，关注点赞收藏，评论，举报，申请与私信，分享，各入口与出错 */
@RunWith(RobolectricTestRunner.class)
public class TweetActivityTest {

    private static TestBackend backend;
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
        // Kept so that reset can undo d15 pointing the service root at a path where the load
        // fails.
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

    private static TweetActivity open(String itemId) {
        // The post id is passed as a string extra.
        TweetActivity a = Robolectric.buildActivity(TweetActivity.class,
                new Intent().putExtra("item_id", itemId)).setup().get();
        // Waits until the load reply has been handled, whether it succeeded or failed.
        Ui.waitFor(() -> !a.findViewById(R.id.dataLoadingBox).isShown());
        return a;
    }

    private static String text(Activity a, int id) {
        // Going through the decor view lets the same helper read from an activity or from a row
        // view.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject item(String uid) throws Exception {
        // log_ui names the user the back end answers for, so flags such as liked and followed are
        // read for that user.
        return new JSONObject(backend.post("/tweets/item", Map.of("item_id", "101", "log_ui", uid))).getJSONObject("item_info");
    }

    /** 在滑块带内（原始 Y 为 300）从 fromX 划到 toX；两点相同即轻点 */
    private static void swipe(Activity a, float fromX, float toX) {
        // The three events are 10 ms apart with a move halfway, so they form one gesture; the
        // settle lets the work it posts finish before checks.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
        Ui.settle(100);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Also asserts that the latest dialog is still showing.
        assertTrue(d.isShowing());
        return d;
    }

    private static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void d1ThePostsPageSliderAndDescription() throws Exception {
        // Read before opening the screen, so the expected counts come from the back end and not
        // from fixed numbers that other tests change.
        JSONObject info = item("0");
        // Set by TestBackend.start; the media and link urls the screen builds start with it.
        String site = LesConst.WEBSITE_ROOT;
        TweetActivity a = open("101");
        assertEquals("吉他弹唱换英语口语", text(a, R.id.itemTitle));
        assertEquals("小艾", text(a, R.id.posterName));
        assertEquals("吉他", text(a.findViewById(R.id.outboundTagItemsBox), R.id.tagName));
        assertEquals("英语", text(a.findViewById(R.id.inboundTagItemsBox), R.id.tagName));
        assertEquals("技能交换", text(a, R.id.tradeType));
        assertFalse(a.findViewById(R.id.priceBox).isShown());
        assertEquals("2024-07-01", text(a, R.id.beginDate));
        assertEquals("中关村", text(a, R.id.itemNeighbor));
        assertEquals("音乐", text(a.findViewById(R.id.itemCatsBox), R.id.catName));
        assertEquals(info.getString("likers_count"), text(a, R.id.likeText));
        assertEquals("17", text(a, R.id.replyText));
        assertEquals(info.getString("match_count") + " 人已申请", text(a, R.id.itemApplyCount));
        // The first page shows 15 of the post's 17 comments.
        assertEquals(15, ((ViewGroup) a.findViewById(R.id.commentListBox)).getChildCount());
        // Opening a post records its id in the browsed file.
        assertEquals("101", Utils.readFile("browsed_tweet_items.skill.ini"));

        // 描述：转义、换行、链接，量过的屏宽（320）选近景缩放
        WebView web = (WebView) a.findViewById(R.id.itemText);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
                "口语。<br/>时间灵活，欢迎联系，详见 <a href=\"http://www.example.com/skill/101\">"));
        assertEquals(WebSettings.ZoomDensity.CLOSE, web.getSettings().getDefaultZoom());
        // A link through the site's redir route is decoded from its url parameter and opened in
        // the in-app web page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "redir?url=http%3A%2F%2Fwww.example.com%2Fa");
        assertEquals("http://www.example.com/a", Ui.started(a, com.xyz.skill.WebPageActivity.class).getStringExtra("url"));
        ((JavascriptInterface) shadowOf(web).getJavascriptInterface("imagelistener")).openImage(site + "x.png");
        // An image click in the description opens the post's photo gallery.
        assertEquals("101", Ui.started(a, ItemPhotoGalleryActivity.class).getStringExtra("item_id"));

        // 滑块：视频在前，3 张照片
        assertEquals("1/4", text(a, R.id.photoCounter));
        // Swiping right on the first slide shows the first-photo toast and stays put.
        swipe(a, 100, 300);
        assertEquals(a.getString(R.string.FIRST_PHOTO), ShadowToast.getTextOfLatestToast());
        // A tap on slide 1, which is the video, opens the video screen with the video url.
        swipe(a, 150, 150);
        assertEquals(site + "uploads/v101.mp4", Ui.started(a, ItemVideoGalleryActivity.class).getStringExtra("video_url"));
        swipe(a, 300, 100);
        // Swiping left moves to slide 2, which is the first photo.
        assertEquals("2/4", text(a, R.id.photoCounter));
        swipe(a, 150, 150);
        Intent gallery = Ui.started(a, ItemPhotoGalleryActivity.class);
        assertEquals("101", gallery.getStringExtra("item_id"));
        // start is the photo index, so slide 2 is photo 0.
        assertEquals("0", gallery.getStringExtra("start"));
        swipe(a, 300, 100);
        swipe(a, 300, 100);
        // Two more left swipes reach the last slide, and one more gives the last-photo toast.
        assertEquals("4/4", text(a, R.id.photoCounter));
        swipe(a, 300, 100);
        assertEquals(a.getString(R.string.LAST_PHOTO), ShadowToast.getTextOfLatestToast());
        // Waits for the screen's background threads to end so they do not run into the next test.
        Ui.threadsEnd(TweetActivity.class);
    }

    @Test
    public void d2d3d4FollowLikeAndFavourite() throws Exception {
        // 卡萝：未关注小艾，已赞（唯一的赞），未收藏（已有 1 人收藏）
        Ui.login(3, "carol");
        TweetActivity a = open("101");
        click(a, R.id.followPoster);
        // The follow button switches to the followed label.
        Ui.waitFor(() -> text(a, R.id.followPoster).equals(a.getString(R.string.lovedit)));
        click(a, R.id.likeItemBox);
        // User 3 held the only like, so unliking leaves the plain like label instead of a count.
        Ui.waitFor(() -> text(a, R.id.likeText).equals(a.getString(R.string.like)));
        click(a, R.id.favItemBox);
        // One earlier favourite plus this one gives 2.
        Ui.waitFor(() -> text(a, R.id.favText).equals("2"));
        JSONObject now = item("3");
        // As the back end now sees user 3: followed 1, liked 0, faved 1.
        assertEquals("1 0 1", now.getInt("followed") + " " + now.getInt("liked") + " " + now.getInt("faved"));
        // Posts the same three routes straight to the back end for user 3, because the back end
        // outlives this test and later tests read post 101.
        for (String path : new String[]{"/users/item/follow", "/tweets/like", "/tweets/addfavorite"})
            backend.post(path, Map.of("log_ui", "3", "user_id", "1", "item_id", "101"));
    }

    @Test
    public void d2to8LoginGateOnEveryPersonalAction() {
        TweetActivity a = open("101");
        // All six actions show the same not-logged-in dialog, and its confirm button opens the
        // login options.
        for (int id : new int[]{R.id.followPoster, R.id.likeItemBox, R.id.favItemBox, R.id.replyHintBox,
                R.id.writeReviewBox, R.id.itemFlag}) {
            click(a, id);
            Dialog d = dialog();
            assertEquals(a.getString(R.string.not_login_tip), dialogText(d, R.id.tipText));
            d.findViewById(R.id.actConfirm).performClick();
            Ui.started(a, com.xyz.skill.LoginOptionsActivity.class);
        }
    }

    @Test
    public void d5CommentNeedsTwoCharactersThenGoesOnTop() throws Exception {
        Ui.login(3, "carol");
        TweetActivity a = open("101");
        click(a, R.id.replyHintBox);
        Dialog reply = dialog();
        TextView input = (TextView) reply.findViewById(R.id.replyInp);
        // Trimmed to a single character, so the comment is refused and the dialog stays open.
        input.setText(" 好 ");
        reply.findViewById(R.id.postReply).performClick();
        assertEquals("评论内容最少2个字符", ShadowToast.getTextOfLatestToast());
        assertTrue(reply.isShowing());
        // Settling first shows that no request went out: the back end still counts 17.
        Ui.settle(300);
        assertEquals(17, item("3").getInt("replies_count"));

        input.setText("想学，周末可以吗");
        reply.findViewById(R.id.postReply).performClick();
        assertFalse(reply.isShowing());
        // The count goes from 17 to 18 and the new comment is put on top.
        Ui.waitFor(() -> text(a, R.id.replyText).equals("18"));
        ViewGroup box = (ViewGroup) a.findViewById(R.id.commentListBox);
        assertEquals("想学，周末可以吗", text(box.getChildAt(0), R.id.commentText));
        // The input is cleared after posting.
        assertEquals("", input.getText().toString());
        JSONObject mine = item("3").getJSONArray("comments").getJSONObject(0);
        assertEquals("想学，周末可以吗", mine.getString("detail"));
        // 更多评论从已显示的后面接着取
        click(a, R.id.moreComments);
        // Continuing after the 16 rows shown, 15 plus the new one, gives 18 in all, with nothing
        // repeated by the shift.
        Ui.waitFor(() -> box.getChildCount() >= 18);
        assertEquals(18, box.getChildCount());
        // Removes this test's comment by its id, so the post is back to the 17 comments other
        // tests expect.
        backend.post("/tweets/removetweetreply", Map.of("log_ui", "3", "rid", mine.getString("id")));
        Ui.threadsEnd(TweetActivity.class);
    }

    @Test
    public void d6DeletingACommentAsksFirst() throws Exception {
        Ui.login(4, "dave");
        // User 4's comment is added to the back end before the screen opens, so it is the newest
        // and therefore the first row.
        backend.post("/tweets/addtweetreply", Map.of("log_ui", "4", "item_id", "101", "detail", "删掉这条"));
        TweetActivity a = open("101");
        ViewGroup box = (ViewGroup) a.findViewById(R.id.commentListBox);
        View mine = box.getChildAt(0);
        assertEquals("删掉这条", text(mine, R.id.commentText));
        mine.findViewById(R.id.delComment).performClick();
        dialog().findViewById(R.id.delCancel).performClick();
        // Cancel leaves the row in place.
        assertEquals(mine, box.getChildAt(0));
        mine.findViewById(R.id.delComment).performClick();
        dialog().findViewById(R.id.delConfirm).performClick();
        // Confirm removes the row once the reply arrives, and the count goes back from 18 to 17.
        Ui.waitFor(() -> box.getChildAt(0) != mine);
        assertEquals("17", text(a, R.id.replyText));
        assertEquals(17, item("4").getInt("replies_count"));
    }

    @Test
    public void d7MoreCommentsAreAppendedInOrder() {
        TweetActivity a = open("101");
        ViewGroup box = (ViewGroup) a.findViewById(R.id.commentListBox);
        // Row 14 is the last of the first page of 15.
        View last = box.getChildAt(14);
        click(a, R.id.moreComments);
        // The remaining two rows are added after it, with the oldest last.
        Ui.waitFor(() -> box.getChildCount() == 17);
        assertEquals(last, box.getChildAt(14));
        assertEquals("第2条评论：很感兴趣！", text(box.getChildAt(15), R.id.commentText));
        assertEquals("第1条评论：很感兴趣！", text(box.getChildAt(16), R.id.commentText));
        // With nothing left to load, the more button hides.
        assertFalse(a.findViewById(R.id.moreComments).isShown());
    }

    @Test
    public void d8ReportWithOneOfFiveReasons() {
        Ui.login(3, "carol");
        TweetActivity a = open("101");
        click(a, R.id.itemFlag);
        Dialog d = dialog();
        // Closing through the outer wrapper dismisses the dialog without reporting.
        d.findViewById(R.id.closePopupInnerWrapper).performClick();
        assertFalse(d.isShowing());
        click(a, R.id.itemFlag);
        // Picking a reason submits the report at once.
        dialog().findViewById(R.id.opt3).performClick();
        Ui.toast(a.getString(R.string.flag_posted));
        Ui.threadsEnd(TweetActivity.class);

        // 会话失效：后端的 submit 文字
        Ui.login(99, "nobody");
        // User 99 is unknown to the back end, so the reply's own text is shown as the toast.
        click(a, R.id.itemFlag);
        dialog().findViewById(R.id.opt1).performClick();
        Ui.toast("请先登录");
    }

    private static GridView grid(Dialog d, int id) {
        return (GridView) d.findViewById(id);
    }

    private static void pick(Dialog d, int id) {
        GridView g = grid(d, id);
        // Clicks the first tile of a grid with a view taken from its adapter, as a user tap would.
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
    }

    @Test
    public void d9ApplyChecksOwnPostPicksAndAlreadyApplied() throws Exception {
        Ui.login(1, "alice");
        // The poster applying to their own post gets a toast and no dialog.
        click(open("101"), R.id.applyBtn);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_match_no_self_tip), ShadowToast.getTextOfLatestToast());

        Ui.login(3, "carol");
        TweetActivity a = open("101");
        // The count is read first, so the check does not depend on how many applications came
        // before.
        int applied = item("3").getInt("match_count");
        click(a, R.id.applyBtn);
        Dialog w = dialog();
        // The post offers exactly one skill to pick.
        assertEquals(1, grid(w, R.id.itemOutboundItemsBox).getAdapter().getCount());
        // User 3's own skills are not loaded yet, so the no-skill section shows.
        assertTrue(w.findViewById(R.id.noMyOutboundTagSection).isShown());
        w.findViewById(R.id.applyPopup).performClick();
        // Applying with nothing picked gives the first empty-pick tip.
        assertEquals(a.getString(R.string.add_match_tag_empty_tip1), ShadowToast.getTextOfLatestToast());
        // 我的技能在后台取回，重开选择框后才显示
        Ui.settle(500);
        w.findViewById(R.id.cancelPopup).performClick();
        click(a, R.id.applyBtn);
        // Once reopened, the dialog lists the fetched skill first.
        assertEquals("设计", ((JSONObject) grid(w, R.id.myOutboundItemsBox).getAdapter().getItem(0)).getString("name"));
        pick(w, R.id.myOutboundItemsBox);
        w.findViewById(R.id.applyPopup).performClick();
        // One of the user's skills picked but none of the post's gives the second tip.
        assertEquals(a.getString(R.string.add_match_tag_empty_tip2), ShadowToast.getTextOfLatestToast());
        pick(w, R.id.itemOutboundItemsBox);
        w.findViewById(R.id.applyPopup).performClick();
        // With a skill picked on both sides, the dialog closes and the application is sent.
        assertFalse(w.isShowing());
        String count = (applied + 1) + " 人已申请";
        // N applications before this one become N + 1 in the label.
        Ui.waitFor(() -> text(a, R.id.itemApplyCount).equals(count));
        assertEquals(a.getString(R.string.apply_posted), dialogText(dialog(), R.id.tipText));
        assertEquals(applied + 1, item("3").getInt("match_count"));

        dialog().findViewById(R.id.actConfirm).performClick();
        click(a, R.id.applyBtn);
        // Once applied, the apply button shows the applied tip again instead of opening the
        // picker.
        assertEquals(a.getString(R.string.apply_posted), dialogText(dialog(), R.id.tipText));
        assertFalse(w.isShowing());
    }

    @Test
    public void d10TalkingToThePosterChecksBothBlockLists() {
        TweetActivity a = open("101");
        click(a, R.id.applyBtn);
        Dialog w = dialog();
        w.findViewById(R.id.talkNow).performClick();
        // Logged out, talking to the poster asks for a login.
        assertEquals(a.getString(R.string.not_login_tip), dialogText(dialog(), R.id.tipText));

        Ui.login(3, "carol");
        // The poster, user 1, is in the user's own block list.
        AppConst.userState.setBlackList("4,1");
        w.findViewById(R.id.talkNow).performClick();
        assertEquals(a.getString(R.string.blocked_by_you), ShadowToast.getTextOfLatestToast());
        AppConst.userState.setBlackList("");
        // This time the poster is among the users who blocked this user.
        AppConst.userState.setBlockers("1");
        w.findViewById(R.id.talkNow).performClick();
        assertEquals(a.getString(R.string.blocked_by), ShadowToast.getTextOfLatestToast());
        AppConst.userState.setBlockers("2");
        w.findViewById(R.id.talkNow).performClick();
        // A blocker list without the poster's id lets the chat open, carrying the poster's id.
        assertEquals("1", Ui.started(a, com.xyz.skill.profile.MyInteractionItemActivity.class).getStringExtra("user_id"));
    }

    @Test
    public void d11ShareSendsTheLinkAndTheFirstPhoto() throws Exception {
        // The share image is the url of the post's first photo.
        String photo = item("0").getJSONArray("photos").getJSONObject(0).getString("url");
        String link = LesConst.WEBSITE_ROOT + "digitchanws/ws/h5/_product?pro_id=101";
        // The share stubs keep the last request in static fields, which are cleared here so a
        // stale request cannot pass the checks.
        QQShare.lastParams = null;
        IWXAPI.lastReq = null;
        TweetActivity a = open("101");
        click(a, R.id.settingsBox);
        dialog().findViewById(R.id.shareQQ).performClick();
        assertEquals(photo, QQShare.lastParams.getString(QQShare.SHARE_TO_QQ_IMAGE_URL));
        assertEquals(link, QQShare.lastParams.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        // The summary ends with the title followed by the link.
        assertTrue(QQShare.lastParams.getString(QQShare.SHARE_TO_QQ_SUMMARY).endsWith("」吉他弹唱换英语口语 " + link));
        click(a, R.id.settingsBox);
        dialog().findViewById(R.id.shareWeixin).performClick();
        assertEquals(link, ((SendMessageToWX.Req) IWXAPI.lastReq).message.mediaObject.webpageUrl);
    }

    @Test
    public void d12d14d16PosterSearchAndLeaving() {
        TweetActivity a = open("101");
        // Both the poster name and see-all open the poster's home page.
        for (int id : new int[]{R.id.posterName, R.id.seeAllPosts}) {
            click(a, id);
            assertEquals("1", Ui.started(a, com.xyz.skill.user.UserHomeActivity.class).getStringExtra("user_id"));
        }
        click(a, R.id.searchBtnBox);
        Ui.started(a, SearchHintActivity.class);
        click(a, R.id.backBtn);
        assertTrue(a.isFinishing());
        TweetActivity b = open("101");
        // The back key is sent to onKeyDown directly.
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void d15UnknownPostAndNoConnectionThenRetry() {
        open("999");
        Ui.toast("该技能贴不存在");
        // Points the root at a path under the back end where the load gets no usable reply, so the
        // failure box shows the connection text.
        LesConst.WEB_SERVICE_ROOT = root + "/down";
        TweetActivity a = open("101");
        assertTrue(a.findViewById(R.id.loadFailedBox).isShown());
        assertEquals(a.getString(R.string.CONN_NOT_AVAILABLE), text(a, R.id.loadFailedText));
        click(a, R.id.refreshBtn);
        // Retry opens the same post again in a new screen.
        assertEquals("101", Ui.started(a, TweetActivity.class).getStringExtra("item_id"));
    }
}
