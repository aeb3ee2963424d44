/*
 * Robolectric tests of UserHomeActivity, the profile page of another user, against one TestBackend
 * shared by the class. open(userId) passes the id as the "user_id" extra and returns once the
 * loading box is gone, whether the load worked or failed. loginAs() copies the member flag and
 * both block lists from the backend's login reply into AppConst.userState, and the block checks on
 * the page read from that state. Tests check the profile fields, the login gates on each action,
 * the block rules in both directions, the options and proof-detail dialogs, and likes and
 * favourites on proofs.
 */
package com.xyz.skill.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.skill.FlagActivity;
import com.xyz.skill.LoginActivity;
import com.xyz.skill.R;
import com.xyz.skill.product.ItemVideoGalleryActivity;
import com.xyz.skill.profile.MyInteractionItemActivity;
import com.xyz.skill.profile.OpenMembershipActivity;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.util.Map;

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

/** 他人主页 U1–U16：资料与技能证明，关注、私信、屏蔽、举报，证明详情，赞与收藏 */
@RunWith(RobolectricTestRunner.class)
public class UserHomeActivityTest {

    private static TestBackend backend;
    /**
     * Kept so reset() can undo tests that point the service root at "/down".
     */
    private static String root;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start(1, 3);
        root = LesConst.WEB_SERVICE_ROOT;
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        // Each test starts logged out, and several tests rely on this to see the not-login dialog
        // first.
        Ui.logout();
        LesConst.WEB_SERVICE_ROOT = root;
    }

    private static UserHomeActivity open(String userId) {
        Intent intent = new Intent().putExtra("user_id", userId);
        UserHomeActivity a = Robolectric.buildActivity(UserHomeActivity.class, intent).setup().get();
        // Hiding the loading box also ends the wait when loading fails, as it does for user "99"
        // and for the "/down" root.
        Ui.waitFor(() -> a.findViewById(R.id.resultListLoadingBox).getVisibility() == View.GONE);
        return a;
    }

    /** 以 name 登录，会员身份与两份屏蔽名单取自后端的登录回复，如应用的登录所做 */
    private static void loginAs(String name) throws Exception {
        // The password is the name followed by "123"; the user fields are read from the reply's
        // "user" object.
        JSONObject u = new JSONObject(backend.post("/app/slientlogin", Map.of("name", name, "pass", name + "123")))
                .getJSONObject("user");
        Ui.login(u.getLong("uid"), u.getString("uname"));
        AppConst.userState.setIsMember(u.getInt("is_member"));
        AppConst.userState.setBlackList(u.getString("black_list"));
        AppConst.userState.setBlockers(u.getString("blockers"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(UserHomeActivity a, int i) {
        // A new view is built from the adapter with no view to reuse, so each call shows the
        // adapter's current data; u11 therefore calls row() again after each click.
        return a.getListAdapter().getView(i, null, a.getListView());
    }

    private static String latestDialogTip() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tipText);
    }

    @Test
    public void u1ShowsProfileAndProofs() {
        UserHomeActivity a = open("1");
        assertEquals("小艾", text(a, R.id.userName));
        assertEquals("320", text(a, R.id.points));
        assertEquals("Lv3", text(a, R.id.level));
        assertEquals("北京", text(a, R.id.userLoc));
        assertEquals("2", text(a, R.id.followerCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.memberIcon).getVisibility());
        // For a logged-out viewer the blocker count shows a members-only text instead of a number.
        assertEquals(a.getString(R.string.members_view_only), text(a, R.id.blockerCount));
        assertEquals(2, a.getListAdapter().getCount());
        assertEquals("吉他十级证书", text(row(a, 0), R.id.proofTitle));
        assertEquals("摄影作品展", text(row(a, 1), R.id.proofTitle));
        Ui.threadsEnd(UserHomeActivity.class);
    }

    @Test
    public void u1u16NotFoundNoConnectionRetryAndBack() {
        UserHomeActivity a = open("99");
        // An unknown user gives the backend's message both as a toast and in the failure box.
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("用户不存在", text(a, R.id.loadFailedText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadFailedBox).getVisibility());

        LesConst.WEB_SERVICE_ROOT = root + "/down";
        UserHomeActivity down = open("1");
        assertEquals(down.getString(R.string.CONN_NOT_AVAILABLE), text(down, R.id.loadFailedText));
        assertEquals(View.VISIBLE, down.findViewById(R.id.loadFailedBox).getVisibility());
        down.findViewById(R.id.refreshBtn).performClick();
        // With the broken root, retry restarts the page for the same user.
        assertEquals("1", Ui.started(down, UserHomeActivity.class).getStringExtra("user_id"));
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void u2FollowNeedsLoginAndToggles() throws Exception {
        UserHomeActivity a = open("1");
        a.findViewById(R.id.followBtn).performClick();
        assertEquals(a.getString(R.string.not_login_tip), latestDialogTip());

        loginAs("carol");
        a.findViewById(R.id.followBtn).performClick();
        // Following raises the count from 2 to 3 and following again lowers it back, so the
        // backend data ends as it started.
        Ui.waitFor(() -> "3".equals(text(a, R.id.followerCount)));
        assertEquals(a.getString(R.string.lovedit), text(a, R.id.followBtn));
        a.findViewById(R.id.followBtn).performClick();
        Ui.waitFor(() -> "2".equals(text(a, R.id.followerCount)));
        assertEquals(a.getString(R.string.loveit), text(a, R.id.followBtn));
    }

    @Test
    public void u3MessageNeedsLoginAndBothBlockChecks() throws Exception {
        UserHomeActivity a = open("2");
        a.findViewById(R.id.msgBtn).performClick();
        assertEquals(a.getString(R.string.not_login_tip), latestDialogTip());
        loginAs("alice");
        a.findViewById(R.id.msgBtn).performClick();
        assertEquals("2", Ui.started(a, MyInteractionItemActivity.class).getStringExtra("user_id"));

        // carol 屏蔽了 dave
        loginAs("dave");
        UserHomeActivity carol = open("3");
        carol.findViewById(R.id.followBtn).performClick();
        assertEquals(a.getString(R.string.blocked_by), ShadowToast.getTextOfLatestToast());
        carol.findViewById(R.id.msgBtn).performClick();
        assertEquals(a.getString(R.string.blocked_by), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(carol).getNextStartedActivity());

        loginAs("carol");
        UserHomeActivity dave = open("4");
        dave.findViewById(R.id.msgBtn).performClick();
        assertEquals(a.getString(R.string.blocked_by_you), ShadowToast.getTextOfLatestToast());
        dave.findViewById(R.id.followBtn).performClick();
        assertEquals(a.getString(R.string.blocked_by_you), ShadowToast.getTextOfLatestToast());
    }

    private static Dialog options(UserHomeActivity a) {
        // Returns the latest dialog after the options button is pressed.
        a.findViewById(R.id.settingsBtnBox).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void u4MemberBlocksAndUnblocksFromTheOptions() throws Exception {
        loginAs("alice");
        UserHomeActivity a = open("2");
        Dialog opts = options(a);
        assertEquals(a.getString(R.string.block), text(opts.getWindow().getDecorView(), R.id.blockItem));
        opts.findViewById(R.id.blockItemBox).performClick();
        Ui.toast(a.getString(R.string.blocked));
        a.findViewById(R.id.msgBtn).performClick();   // 新的屏蔽名单立即生效
        assertEquals(a.getString(R.string.blocked_by_you), ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(a, R.id.blockerCount));
        // The backend also reports the block when user 1 asks for user 2.
        assertTrue(backend.post("/users/item", Map.of("user_id", "2", "log_ui", "1")).contains("\"blocked\":1"));

        // The return value is not kept; the following checks read opts, the dialog from the first
        // call.
        options(a);
        assertEquals(a.getString(R.string.unblock), text(opts.getWindow().getDecorView(), R.id.blockItem));
        opts.findViewById(R.id.blockItemBox).performClick();
        Ui.toast(a.getString(R.string.unblocked));
        a.findViewById(R.id.msgBtn).performClick();
        Ui.started(a, MyInteractionItemActivity.class);
        // Unblocking allows messages again and lowers the blocker count to 0.
        assertEquals("0", text(a, R.id.blockerCount));
    }

    @Test
    public void u4BlockChecksAndErrorReplies() throws Exception {
        UserHomeActivity a = open("2");
        a.findViewById(R.id.settingsBtnBox).performClick();
        assertEquals(a.getString(R.string.not_login_tip), latestDialogTip());

        loginAs("alice");
        UserHomeActivity self = open("1");
        options(self).findViewById(R.id.blockItemBox).performClick();
        assertEquals(a.getString(R.string.cannot_block_by_self), ShadowToast.getTextOfLatestToast());

        loginAs("bob");
        UserHomeActivity alice = open("1");
        options(alice).findViewById(R.id.blockItemBox).performClick();
        // A member check runs on the client: a non-member gets the join-member dialog and nothing
        // is sent.
        assertEquals(a.getString(R.string.join_member_tip), latestDialogTip());

        // 客户端以为是会员，后端不认：提示后端的错误
        AppConst.userState.setIsMember(1);
        options(alice).findViewById(R.id.blockItemBox).performClick();
        Ui.toast("屏蔽功能仅限会员使用");
        loginAs("alice");
        UserHomeActivity nobody = open("99");
        // Opening page "99" has already shown the same message as a toast, so old toasts are
        // cleared first and the check below cannot match the stale one.
        ShadowToast.reset();
        options(nobody).findViewById(R.id.blockItemBox).performClick();
        Ui.toast("用户不存在");

        // 后端不认识的登录：转到登录页
        Ui.login(98, "ghost");
        AppConst.userState.setIsMember(1);
        options(alice).findViewById(R.id.blockItemBox).performClick();
        // The login screen starts only after the backend replies, so the test waits for a started
        // activity.
        Ui.waitFor(() -> shadowOf(alice).peekNextStartedActivity() != null);
        assertEquals(a.getString(R.string.not_login_tip), Ui.started(alice, LoginActivity.class).getStringExtra("tip"));
    }

    @Test
    public void u5u6ReportAndOptionsThatOnlyClose() throws Exception {
        UserHomeActivity a = open("2");
        a.findViewById(R.id.reportBtn).performClick();
        assertEquals(a.getString(R.string.not_login_tip), latestDialogTip());

        loginAs("alice");
        a.findViewById(R.id.reportBtn).performClick();
        Intent flag = Ui.started(a, FlagActivity.class);
        assertEquals("2", flag.getStringExtra("item_id"));
        // Reporting a user sends the user id as item_id and LesConst.MEMBER as the type.
        assertEquals(LesConst.MEMBER, flag.getStringExtra("type"));
        Dialog opts = options(a);
        opts.findViewById(R.id.reportBox).performClick();
        assertEquals("2", Ui.started(a, FlagActivity.class).getStringExtra("item_id"));
        // opts is the dialog from the first options() call, and each choice below must leave it
        // closed.
        assertFalse(opts.isShowing());
        options(a).findViewById(R.id.likeItemBox).performClick();
        assertFalse(opts.isShowing());
        options(a).findViewById(R.id.closeDialog).performClick();
        assertFalse(opts.isShowing());
    }

    @Test
    public void u7u8u9u15HeaderTargets() throws Exception {
        UserHomeActivity a = open("1");
        a.findViewById(R.id.userPhoto).performClick();
        assertEquals("1", Ui.started(a, UserPhotosGalleryActivity.class).getStringExtra("user_id"));
        a.findViewById(R.id.tweetListBoxHeader).performClick();
        assertEquals("1", Ui.started(a, TweetListActivity.class).getStringExtra("user_id"));
        a.findViewById(R.id.productListBoxHeader).performClick();
        assertEquals("1", Ui.started(a, ProductListActivity.class).getStringExtra("user_id"));
        // The proof button on a row opens the user's whole proof list, not the single proof.
        row(a, 0).findViewById(R.id.proofBtn).performClick();
        assertEquals("1", Ui.started(a, ProofListActivity.class).getStringExtra("user_id"));
        a.findViewById(R.id.joinMemberBtn).performClick();
        assertEquals(a.getString(R.string.not_login_tip), latestDialogTip());
        a.findViewById(R.id.blockerCount).performClick();
        assertEquals(a.getString(R.string.not_login_tip), latestDialogTip());

        loginAs("bob");
        a.findViewById(R.id.joinMemberBtn).performClick();
        Ui.started(a, OpenMembershipActivity.class);
        // For bob, both the join button and the blocker count lead to the membership page.
        a.findViewById(R.id.blockerCount).performClick();
        Ui.started(a, OpenMembershipActivity.class);
        loginAs("carol");
        a.findViewById(R.id.blockerCount).performClick();
        // For carol, the blocker count opens the blocker list of the viewed user.
        assertEquals("1", Ui.started(a, BlockersActivity.class).getStringExtra("user_id"));
    }

    @Test
    public void u10ProofDetailsShowOnlyTheOpenedProofsFiles() {
        UserHomeActivity a = open("1");
        row(a, 0).findViewById(R.id.viewDetailsBtn).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        View box = details.getWindow().getDecorView();
        assertEquals("吉他十级证书", text(box, R.id.itemTitle));
        assertEquals("#GT10", text(box, R.id.itemTag));
        ViewGroup files = details.findViewById(R.id.proofFileItems);
        // The first proof has three files: a video, then a photo, then one more.
        assertEquals(3, files.getChildCount());
        files.getChildAt(0).findViewById(R.id.videoItem).performClick();
        assertTrue(Ui.started(a, ItemVideoGalleryActivity.class).getStringExtra("video_url").endsWith("/uploads/v301.mp4"));
        files.getChildAt(1).findViewById(R.id.postPhoto).performClick();
        // The photo opens a second dialog on top of the details dialog.
        assertTrue(ShadowDialog.getLatestDialog() != details && ShadowDialog.getLatestDialog().isShowing());
        details.findViewById(R.id.closePopup).performClick();
        assertFalse(details.isShowing());

        row(a, 1).findViewById(R.id.viewDetailsBtn).performClick();
        // The same dialog views are reused for the second proof: the title is replaced, the tag is
        // hidden and the file list is rebuilt with its single file instead of being appended to.
        assertEquals("摄影作品展", text(box, R.id.itemTitle));
        assertEquals(View.GONE, box.findViewById(R.id.itemTag).getVisibility());
        assertEquals(1, files.getChildCount());
    }

    @Test
    public void u11u12LikeAndFavouriteAProof() throws Exception {
        UserHomeActivity a = open("1");
        row(a, 0).findViewById(R.id.likeBtn).performClick();
        // While logged out, liking a proof shows the no-connection toast and not the login dialog.
        Ui.toast(a.getString(R.string.CONN_NOT_AVAILABLE));

        loginAs("dave");
        row(a, 0).findViewById(R.id.likeBtn).performClick();
        Ui.waitFor(() -> "2".equals(text(row(a, 0), R.id.likeBtnCount)));
        row(a, 0).findViewById(R.id.favBtn).performClick();
        Ui.waitFor(() -> "2".equals(text(row(a, 0), R.id.favBtnCount)));
        // Only the clicked proof changes; the second proof's like count stays "0".
        assertEquals("0", text(row(a, 1), R.id.likeBtnCount));
    }
}
