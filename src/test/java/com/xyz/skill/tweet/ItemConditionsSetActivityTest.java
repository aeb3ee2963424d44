/*
 * Robolectric tests of the conditions screen of a post, which covers type, applier type, online or
 * offline, inventory and the time range. For an existing post the screen is reached from the
 * editing overview, so the shared edit state is filled from the back end first. Picks are read
 * back from the resource each icon's drawable was created from. Finish checks the type and the
 * inventory. It then saves through the back end and opens the post form, or, for a post without an
 * id, only closes the screen.
 */
package com.xyz.skill.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.skill.R;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 技能贴条件 K1–K4：预填与改选、时间页、完成时的检查与保存、返回 */
@RunWith(RobolectricTestRunner.class)
public class ItemConditionsSetActivityTest {

    private static TestBackend backend;

    @BeforeClass
    public static void startBackend() {
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void reset() {
        Ui.login(1, "alice");
        AppConst.tweetEditState.clear();
        ShadowToast.reset();
    }

    private static boolean picked(ItemConditionsSetActivity a, int iconId) {
        // A choice counts as picked when its icon's drawable was created from the yespicked
        // resource.
        return shadowOf(((ImageView) a.findViewById(iconId)).getDrawable()).getCreatedFromResId() == R.drawable.yespicked;
    }

    private static String finishWith(ItemConditionsSetActivity a, String inventory) {
        ((EditText) a.findViewById(R.id.inventoryInp)).setText(inventory);
        a.findViewById(R.id.finish).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    // 从编辑页进入，已有的技能贴条件预填；改选后完成，经后端保存，再去发布页
    @Test
    public void k1k3ExistingPostSavedThroughBackend() throws Exception {
        // Going through the overview fills the shared edit state with post 101, the same way the
        // app does.
        CompleteItemActivity edit = Robolectric.buildActivity(CompleteItemActivity.class,
                new Intent().putExtra("item_id", "101")).setup().get();
        // Three photos means the overview has applied its load reply.
        Ui.waitFor(() -> "3".equals(((TextView) edit.findViewById(R.id.photoCount)).getText().toString()));
        edit.findViewById(R.id.moreInfoBox).performClick();
        ItemConditionsSetActivity a = Robolectric.buildActivity(ItemConditionsSetActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        assertTrue(picked(a, R.id.skillIcon) && picked(a, R.id.applierType0Icon) && picked(a, R.id.offlineIcon));
        assertFalse(picked(a, R.id.resourceIcon) || picked(a, R.id.applierType1Icon) || picked(a, R.id.onlineIcon));
        // The time range is shown as month-day pairs.
        assertEquals("07-01 - 12-31", ((TextView) a.findViewById(R.id.timeChk)).getText().toString());

        // Each group acts like radio buttons: picking one choice clears the other choices in its
        // group.
        a.findViewById(R.id.resourceBox).performClick();
        a.findViewById(R.id.applierType2).performClick();
        a.findViewById(R.id.onlineBox).performClick();
        assertTrue(picked(a, R.id.resourceIcon) && picked(a, R.id.applierType2Icon) && picked(a, R.id.onlineIcon));
        assertFalse(picked(a, R.id.skillIcon) || picked(a, R.id.applierType0Icon) || picked(a, R.id.offlineIcon));
        // The spaces around the number are trimmed, so the saved inventory is 5.
        finishWith(a, " 5 ");
        Ui.toast("已保存");
        Ui.started(a, AddTweetActivity.class);
        assertTrue(a.isFinishing());

        // Reads the saved post back from the back end: type resource, applier type 2, online,
        // inventory 5, and the begin date left as it was.
        JSONObject t = new JSONObject(backend.post("/tweets/item", Map.of("item_id", "101"))).getJSONObject("item_info");
        assertEquals("resource 2 online 5 2024-07-01", t.getString("item_type") + " " + t.getString("applier_type") + " "
                + t.getString("join_type") + " " + t.getString("inventory") + " " + t.getString("begins_date"));
    }

    // 新技能贴的检查：类型、数量为空、数量不大于 0；通过后不发请求直接返回；时间页与回来后重画日期
    @Test
    public void k2k3NewPostChecksThenGoesBack() {
        // The controller is kept so that pause and resume can be driven below.
        ActivityController<ItemConditionsSetActivity> c = Robolectric.buildActivity(ItemConditionsSetActivity.class).setup();
        ItemConditionsSetActivity a = c.get();
        assertFalse(picked(a, R.id.skillIcon) || picked(a, R.id.resourceIcon));
        // Type is checked before inventory.
        assertEquals("请选择类型", finishWith(a, "3"));
        a.findViewById(R.id.skillBox).performClick();
        // A blank inventory is refused and the field gets focus.
        assertEquals("请输入库存数量", finishWith(a, " "));
        assertTrue(a.findViewById(R.id.inventoryInp).hasFocus());
        // Zero is refused, since only values above 0 pass.
        assertEquals("库存数量必须大于0", finishWith(a, "0"));

        ((EditText) a.findViewById(R.id.inventoryInp)).setText("2");
        // Opening the time page first writes the current picks into the edit state, so they
        // survive the time page.
        a.findViewById(R.id.timeBox).performClick();
        Ui.started(a, ItemTimeSetActivity.class);
        assertEquals("skill", AppConst.tweetEditState.getItemType());
        assertEquals("2", AppConst.tweetEditState.getInventory());
        AppConst.tweetEditState.setBeginsDate("2025-03-01");
        AppConst.tweetEditState.setEndsDate("2025-04-30");
        // Dates set while on the time page are redrawn when the screen resumes.
        c.pause().resume();
        assertEquals("03-01 - 04-30", ((TextView) a.findViewById(R.id.timeChk)).getText().toString());

        ShadowToast.reset();
        // With no item id, finish only closes the screen: no screen is started and no toast
        // appears, the reset above having cleared the earlier toasts.
        a.findViewById(R.id.finish).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // 失败回复：别人的技能贴保存失败，留在本页；然后返回
    @Test
    public void k3k4SaveRefusedThenBack() {
        // Post 102 is not user 1's, so the back end refuses the save.
        AppConst.tweetEditState.setItemId("102");
        AppConst.tweetEditState.setItemType("skill");
        ItemConditionsSetActivity a = Robolectric.buildActivity(ItemConditionsSetActivity.class).setup().get();
        finishWith(a, "4");
        Ui.toast("服务暂时不可用，请稍后再试");
        assertFalse(a.isFinishing());
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }
}
