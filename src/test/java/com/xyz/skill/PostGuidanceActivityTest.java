/*
 * Checks PostGuidanceActivity: the page title follows the draft's trade type, and each entry
 * button either starts its target screen or, when logged out, shows a login dialog whose confirm
 * button opens LoginOptionsActivity. The draft lives in the static AppConst.tweetEditState, so
 * each test logs out and clears it first. The help entry and the back button work without login.
 */
package com.xyz.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.skill.profile.TransactionQualitySettingsActivity;
import com.xyz.skill.support.Ui;
import com.xyz.skill.tag.TagListActivity;
import com.xyz.skill.tweet.AddTweetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 发布引导 G1–G5：标题、登录门槛、各入口的目标页面 */
@RunWith(RobolectricTestRunner.class)
public class PostGuidanceActivityTest {

    @Before
    public void reset() {
        Ui.logout();
        AppConst.tweetEditState.clear();
    }

    private static PostGuidanceActivity open() {
        return Robolectric.buildActivity(PostGuidanceActivity.class).setup().get();
    }

    /**
     * Returns the activity, so a click can be passed straight to Ui.started or shadowOf.
     */
    private static PostGuidanceActivity click(PostGuidanceActivity a, int id) {
        a.findViewById(id).performClick();
        return a;
    }

    @Test
    public void titleFollowsTheDraftTradeType() {
        AppConst.tweetEditState.setTradeType(AppConst.ITEM_TYPE_EXCHANGE);
        // Each title check builds a new activity after setting the type.
        assertEquals("我要交换技能", ((TextView) open().findViewById(R.id.pageTitle)).getText().toString());
        AppConst.tweetEditState.setTradeType(AppConst.ITEM_TYPE_SALE);
        assertEquals("我要出售技能", ((TextView) open().findViewById(R.id.pageTitle)).getText().toString());
    }

    @Test
    public void g1SubscribeOpensTagList() {
        Ui.login(1, "alice");
        Ui.started(click(open(), R.id.subscribeNow), TagListActivity.class);
    }

    @Test
    public void g2PostExchangeOrSaleStartsAFreshDraftOfThatType() {
        Ui.login(1, "alice");
        // An item id left in the draft must be cleared by posting.
        AppConst.tweetEditState.setItemId("105");
        PostGuidanceActivity a = open();
        Ui.started(click(a, R.id.postExchange), AddTweetActivity.class);
        assertEquals(AppConst.ITEM_TYPE_EXCHANGE, AppConst.tweetEditState.getTradeType());
        // With the item id gone, the post starts fresh instead of editing item 105.
        assertNull(AppConst.tweetEditState.getItemId());
        // The same activity is clicked again; the sale button switches the draft's type.
        Ui.started(click(a, R.id.postSale), AddTweetActivity.class);
        assertEquals(AppConst.ITEM_TYPE_SALE, AppConst.tweetEditState.getTradeType());
    }

    @Test
    public void g3AskForHelpOpensContactUsWithoutLogin() {
        Ui.started(click(open(), R.id.askForHelp), ContactUsActivity.class);
    }

    @Test
    public void g4QualitySettingsOpen() {
        Ui.login(1, "alice");
        Ui.started(click(open(), R.id.goSetQualityBox), TransactionQualitySettingsActivity.class);
    }

    @Test
    public void g5BackClosesTheScreen() {
        PostGuidanceActivity a = open();
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void g1g2g4LoggedOutEachGatedEntryAsksToLogIn() {
        AppConst.tweetEditState.setTradeType(AppConst.ITEM_TYPE_SALE);
        PostGuidanceActivity a = open();
        for (int id : new int[]{R.id.subscribeNow, R.id.postExchange, R.id.postSale, R.id.goSetQualityBox}) {
            // The click starts nothing; only the dialog appears.
            assertNull(shadowOf(click(a, id)).getNextStartedActivity());
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals("请先登录你的帐户", ((TextView) d.findViewById(R.id.tipText)).getText().toString());
            d.findViewById(R.id.actConfirm).performClick();
            // On every pass, confirming the dialog starts the login screen.
            Ui.started(a, LoginOptionsActivity.class);
        }
        // Refused entries leave the draft's trade type as it was.
        assertEquals(AppConst.ITEM_TYPE_SALE, AppConst.tweetEditState.getTradeType());
    }
}
