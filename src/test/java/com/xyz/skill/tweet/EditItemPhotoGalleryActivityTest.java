/*
 * Robolectric tests of the single-photo view used while editing a post. A photo is either a local
 * file listed in the shared edit state, which is opened with no item id, or an uploaded one. An
 * uploaded photo is opened with the item id, its position, and the photo's id and url as read from
 * the back end. The tests check the position in the page title, that the bitmap is scaled to the
 * screen, and the confirm dialog for deleting. They also check where the screen goes after a local
 * removal, a back-end removal, or a refused one.
 */
package com.xyz.skill.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.skill.LoginOptionsActivity;
import com.xyz.skill.R;
import com.xyz.skill.support.TestBackend;
import com.xyz.skill.support.Ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 编辑中的技能贴照片 I1–I3：显示、删除本地或已上传的照片、返回 */
@RunWith(RobolectricTestRunner.class)
public class EditItemPhotoGalleryActivityTest {

    private static TestBackend backend;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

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
        // Tests start logged out, which the refusal test needs for its first attempt.
        Ui.logout();
        AppConst.tweetEditState.clear();
        ShadowToast.reset();
    }

    // 照片列表页传来的 extra：已上传的照片带 photo_id 与 photo_url（取自后端的 photos）
    private EditItemPhotoGalleryActivity open(String itemId, String pos) throws Exception {
        Intent intent = new Intent().putExtra("item_id", itemId).putExtra("pos", pos);
        // With no item id the photo is local, so no back-end lookup is made and only pos is
        // passed.
        if (itemId != null) {
            // pos is a zero-based index into the post's photos array; for example, pos 1 of post
            // 101 is its second photo.
            JSONObject photo = photosOf(itemId).getJSONObject(Integer.parseInt(pos));
            intent.putExtra("photo_id", photo.getString("id")).putExtra("photo_url", photo.getString("url"));
        }
        return Robolectric.buildActivity(EditItemPhotoGalleryActivity.class, intent).setup().get();
    }

    private static void delete(EditItemPhotoGalleryActivity a, int button) {
        a.findViewById(R.id.delPicBox).performClick();
        // The confirm dialog is the latest dialog shown, and either button must close it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除这张照片吗？", ((TextView) confirm.findViewById(R.id.pageTitle)).getText().toString());
        confirm.findViewById(button).performClick();
        assertFalse(confirm.isShowing());
    }

    // 照片经 matrix 缩放后占满屏幕宽度或高度
    private static void assertFitted(ImageView pic) {
        Bitmap bm = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        RectF r = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        // Mapping the bitmap bounds through the view's image matrix gives the drawn size; for
        // example, a 40 by 30 bitmap on a screen W pixels wide that fills the width is drawn at W
        // by 0.75 W. Rounding absorbs float error.
        pic.getImageMatrix().mapRect(r);
        DisplayMetrics dm = pic.getResources().getDisplayMetrics();
        assertTrue(Math.round(r.width()) == dm.widthPixels || Math.round(r.height()) == dm.heightPixels);
    }

    private JSONArray photosOf(String tweetId) throws Exception {
        // Uses the same route the app loads a post from; item_info.photos holds objects with an id
        // and a url.
        return new JSONObject(backend.post("/tweets/item", Map.of("item_id", tweetId)))
                .getJSONObject("item_info").getJSONArray("photos");
    }

    // 本地照片从文件显示；取消不删；确认只从编辑状态删除（不发请求），回到发布页
    @Test
    public void i1i2LocalPhotoShownAndRemovedFromState() throws Exception {
        File png = dir.newFile("p.png");
        // Writes a real 40 by 30 PNG, so the screen has to decode an actual file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        AppConst.tweetEditState.getItemPhotos().add(png.getAbsolutePath());
        // One local photo plus one uploaded entry makes two photos in all, hence the title "1 / 2"
        // for position 0.
        AppConst.tweetEditState.setItemPhotosUploaded(new JSONArray().put(new JSONObject().put("id", 2001)));

        EditItemPhotoGalleryActivity a = open(null, "0");
        assertEquals("1 / 2", ((TextView) a.findViewById(R.id.pageTitle)).getText().toString());
        ImageView pic = a.findViewById(R.id.bigPic);
        // A width of 40 shows that the file itself was decoded.
        assertEquals(40, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
        assertFitted(pic);

        delete(a, R.id.delCancel);
        // Cancel starts no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        delete(a, R.id.delConfirm);
        // Confirm removes the local path from the edit state; no request is made, since no item id
        // was given.
        assertTrue(AppConst.tweetEditState.getItemPhotos().isEmpty());
        Ui.started(a, AddTweetActivity.class);
        assertTrue(a.isFinishing());
    }

    // 已上传的照片像本地的一样适应屏幕；经后端删除，编辑状态去掉该位置，回到照片列表
    @Test
    public void i1i2UploadedPhotoFittedAndRemovedOnBackend() throws Exception {
        Ui.login(1, "alice");
        // The state holds the post's three uploaded photos in back-end order, which is the list
        // the position refers to.
        AppConst.tweetEditState.setItemPhotosUploaded(photosOf("101"));
        EditItemPhotoGalleryActivity a = open("101", "1");
        // Position 1 of 3 shows as "2 / 3".
        assertEquals("2 / 3", ((TextView) a.findViewById(R.id.pageTitle)).getText().toString());
        // The uploaded image loads from its url in the background, so its drawable appears only
        // later.
        Ui.waitFor(() -> ((ImageView) a.findViewById(R.id.bigPic)).getDrawable() != null);
        assertFitted(a.findViewById(R.id.bigPic));

        delete(a, R.id.delConfirm);
        Ui.toast("已删除");
        Ui.started(a, EditItemPhotosActivity.class);
        assertTrue(a.isFinishing());
        JSONArray left = AppConst.tweetEditState.getItemPhotosUploaded();
        // The photo at position 1 is gone from the state, leaving ids 2001 and 2003 in their
        // order.
        assertEquals("2001,2003", left.getJSONObject(0).get("id") + "," + left.getJSONObject(1).get("id"));
        assertEquals(2, photosOf("101").length());
    }

    // 删除失败：未登录弹出登录框（会话失效提示，确认去登录页）；他人的照片提示提交失败；然后返回
    @Test
    public void i2i3RemoveRefusedThenBack() throws Exception {
        // Logged out, the delete request is refused and a login dialog appears instead of a toast.
        EditItemPhotoGalleryActivity a = open("102", "0");
        delete(a, R.id.delConfirm);
        // The login dialog appears only after the reply, so the wait polls until the latest dialog
        // has a tip text view.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tipText) != null);
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals("登录已失效，请重新登录", ((TextView) login.findViewById(R.id.tipText)).getText().toString());
        login.findViewById(R.id.actConfirm).performClick();
        Ui.started(a, LoginOptionsActivity.class);

        Ui.login(1, "alice");
        // Logged in as user 1, post 102's photo is not theirs, so the back end refuses and the
        // post keeps its one photo.
        a = open("102", "0");
        delete(a, R.id.delConfirm);
        Ui.toast("提交失败");
        // A refused removal leaves the screen open.
        assertFalse(a.isFinishing());
        assertEquals(1, photosOf("102").length());

        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());
    }
}
