/*
 * Robolectric tests of the post editing overview. The screen loads a post by id and fills the
 * shared edit state from the reply. It then shows section tags and the photo and video counts, and
 * each section row opens its own editing screen. An id already in the edit state is used before
 * the intent extra. An unknown id, a missing id and a closed port each end in a toast. reset logs
 * in user 1, restores the service root, and clears the edit state and toasts, since all of these
 * are static and shared across tests.
 */
package com.xyz.skill.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.skill.R;
import com.xyz.skill.profile.MyTweetsActivity;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;
import com.xyz.state.TweetEditState;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 技能贴编辑总览 C1–C5：载入编辑状态、各部分的编辑页、完成与返回 */
@RunWith(RobolectricTestRunner.class)
public class CompleteItemActivityTest {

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
    public void reset() {
        Ui.login(1, "alice");
        LesConst.WEB_SERVICE_ROOT = root;
        // The edit state is static and shared with the screens under test; if it stayed filled,
        // its item id would override the extra of the next test.
        AppConst.tweetEditState.clear();
        ShadowToast.reset();
    }

    private static CompleteItemActivity open(String itemId) {
        // The screen reads the post id as a string extra.
        Intent intent = new Intent().putExtra("item_id", itemId);
        return Robolectric.buildActivity(CompleteItemActivity.class, intent).setup().get();
    }

    private static String text(CompleteItemActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void opens(CompleteItemActivity a, int boxId, Class<?> target) {
        a.findViewById(boxId).performClick();
        // Each check reads the next started intent and removes it from the queue, so the clicks
        // must be checked in the order they were made.
        Ui.started(a, target);
    }

    // 技能贴从后端载入编辑状态与各行标签；各行打开自己的编辑页；完成去我的技能贴
    @Test
    public void c1c2c3LoadsPostThenOpensSections() {
        CompleteItemActivity a = open("101");
        // Post 101 has three photos, so waiting for that count waits for the load reply to be
        // applied.
        Ui.waitFor(() -> "3".equals(text(a, R.id.photoCount)));
        assertEquals("已填写", text(a, R.id.baseInfoTag));
        assertEquals("已填写", text(a, R.id.catTag));
        assertEquals("1", text(a, R.id.videoCount));
        TweetEditState s = AppConst.tweetEditState;
        assertEquals("101", s.getItemId());
        assertEquals("skill", s.getItemType());
        assertEquals("2024-12-31", s.getEndsDate());
        assertEquals(3, s.getItemPhotosUploaded().length());

        opens(a, R.id.baseInfoBox, ItemBaseInfoSetActivity.class);
        opens(a, R.id.videosBox, EditItemVideosActivity.class);
        opens(a, R.id.photosBox, EditItemPhotosActivity.class);
        opens(a, R.id.catBox, ItemCatSetActivity.class);
        opens(a, R.id.locBox, AddTweetActivity.class);
        opens(a, R.id.moreInfoBox, ItemConditionsSetActivity.class);
        // Done opens the user's list of posts and finishes this screen.
        opens(a, R.id.quitItem, MyTweetsActivity.class);
        assertTrue(a.isFinishing());
    }

    // 编辑状态里的 id 优先于 extra；没有视频时视频数不变
    @Test
    public void c1IdInEditStateWins() {
        // Id 102 in the state wins over the extra 101, so the counts shown are those of post 102:
        // one photo and no video.
        AppConst.tweetEditState.setItemId("102");
        CompleteItemActivity a = open("101");
        Ui.waitFor(() -> "1".equals(text(a, R.id.photoCount)));
        assertEquals("0", text(a, R.id.videoCount));
    }

    // 错误回复：不存在（或没有 id）提示 404 文本，连不上提示网络；然后返回
    @Test
    public void c1c5LoadErrorsAndBack() throws Exception {
        open("999");
        Ui.toast("该技能贴不存在");
        // Cleared so that the next toast wait cannot match the toast already shown.
        ShadowToast.reset();
        // Opening with no item_id extra at all gives the same not-found text.
        CompleteItemActivity a = Robolectric.buildActivity(CompleteItemActivity.class).setup().get();
        Ui.toast("该技能贴不存在");
        // With nothing loaded, the base info tag keeps its unfilled text.
        assertEquals("未填写", text(a, R.id.baseInfoTag));

        try (ServerSocket s = new ServerSocket(0)) {
            // The port was free and the socket is closed again at once, so connections to it are
            // refused.
            LesConst.WEB_SERVICE_ROOT = "http://localhost:" + s.getLocalPort();
        }
        open("101");
        Ui.toast("网络不给力，请检查网络后重试");

        // Back is pressed on the screen that was opened without an id.
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }
}
