/*
 * Drives the three post screens reached from the community tab's add button. For each it checks
 * the order of the screen's refusals, that a valid post closes the screen, and that the post then
 * shows in the page's list. Supply and short posts are also checked in the record the server
 * stores. Screens are built through CommunityTest's open(), which records the texts added to their
 * content so crouton() can wait for each refusal. The short-post tests feed the photo picker and
 * the camera with JPEG files written on the spot, and answer the camera's media-store call through
 * MediaStoreStandIn.
 */
package com.dradetra.app;

import static com.dradetra.app.CommunityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;

import com.dradetra.app.API.Paramter.SearchSupplyParameter;
import com.dradetra.app.API.Paramter.SearchWeiboParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Activity.AddDiaryActivity_;
import com.dradetra.app.Activity.AddSupplyActivity_;
import com.dradetra.app.Activity.AddWeiboActivity_;
import com.dradetra.app.Activity.LoginActivity_;
import com.dradetra.app.Activity.SingleSelectActivity_;
import com.dradetra.app.Fragment.Community.DiaryFragment_;
import com.dradetra.app.Fragment.Community.SupplyFragment_;
import com.dradetra.app.Fragment.Community.WeiboFragment_;
import com.dradetra.app.Model.SupplyItemModel;
import com.dradetra.app.Model.SupplyModel;
import com.dradetra.app.Model.WeiboModel;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import me.iwf.photopicker.PhotoPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Posting diaries, supply posts and short posts through the community tab's add button. */
@RunWith(RobolectricTestRunner.class)
public class CommunityPostTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Clears croutons still queued from an earlier test, since a leftover message would hold
        // back the ones awaited here.
        Crouton.cancelAllCroutons();
    }

    @Test
    public void postingADiaryNeedsTitleAndContent() throws Exception {
        MainActivity_ main = community(0);
        AddDiaryActivity_ add = addScreen(main, AddDiaryActivity_.class);
        // nanoTime keeps the title unique, so rowWith finds this post and not one left on the
        // server by another run.
        String title = "新日记" + System.nanoTime();
        setText(add, R.id.etTitle, title);
        // A title alone is refused because the content is missing.
        submit(add, "请输入内容");
        // A title of a single space, with content filled in, still gets that refusal, so a blank
        // title does not pass.
        setText(add, R.id.etTitle, " ");
        setText(add, R.id.etContent, "第一次写日记");
        submit(add, "请输入内容");
        setText(add, R.id.etTitle, title);
        add.findViewById(R.id.btnSubmit).performClick();
        // A valid post finishes the screen. The list is then pulled so that it reloads and shows
        // the new diary.
        TestSupport.waitUntil(add::isFinishing);

        ListView list = list(page(main, DiaryFragment_.class).getView());
        pullDown(list);
        assertTrue(shows(row(list, rowWith(list, title)), "第一次写日记"));
    }

    @Test
    public void postingASupplyTakesItsChecksInOrder() throws Exception {
        MainActivity_ main = community(1);
        AddSupplyActivity_ add = addScreen(main, AddSupplyActivity_.class);
        String title = "顺风车" + System.nanoTime();

        // Each submit is refused for the first field still missing, in the order category, type,
        // title, region, content, contact, phone. Filling one field moves the refusal on to the
        // next.
        submit(add, "请选择分类");
        add.findViewById(R.id.layoutSelectCategory).performClick();
        chooseInDialog("顺风车");
        assertEquals("顺风车", text(add, R.id.txtSelectCategory));
        submit(add, "请选择供需类型");
        add.findViewById(R.id.layoutSelectType).performClick();
        chooseInDialog("求购");
        assertEquals("求购", text(add, R.id.txtSelectType));
        submit(add, "请输入标题");
        setText(add, R.id.etTitle, title);
        submit(add, "请选择所在地区");

        // no city before a province
        add.findViewById(R.id.layoutCity).performClick();
        // Tapping the city row before a province shows a message and starts no picker.
        crouton(add, "请先选择省份");
        assertNull(shadowOf(add).getNextStartedActivity());
        pick(add, R.id.layoutProvince, "广东省");
        // A province alone does not count as a region, so the refusal stays until a city is
        // picked.
        submit(add, "请选择所在地区");
        // backing out of the city picker changes nothing
        add.findViewById(R.id.layoutCity).performClick();
        ShadowActivity.IntentForResult cities = nextForResult(add);
        // The city picker is started for a result with its Parameter extra set to 3.
        assertEquals(3, cities.intent.getIntExtra("Parameter", 0));
        SingleSelectActivity_ select = open(SingleSelectActivity_.class, cities.intent);
        // The picker's back arrow closes it, and whatever result it set is handed back. Both
        // fields must then keep their earlier text.
        bar(select).findViewById(R.id.imgLeft).performClick();
        shadowOf(add).receiveResult(cities.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("广东省", text(add, R.id.txtProvince));
        assertEquals("点击选择", text(add, R.id.txtCity));
        pick(add, R.id.layoutCity, "深圳市");

        submit(add, "请输入内容");
        setText(add, R.id.etContent, "每天早上从南山到福田");
        submit(add, "请输入联系人");
        setText(add, R.id.etContract, "李女士");
        submit(add, "请输入联系方式");
        setText(add, R.id.etPhone, "13700002222");
        add.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitUntil(add::isFinishing);

        ListView list = list(page(main, SupplyFragment_.class).getView());
        pullDown(list);
        // Waiting for the row proves the list shows the post. The API search by the unique title
        // then yields its id, so the stored record can be read.
        rowWith(list, title);
        SearchSupplyParameter search = new SearchSupplyParameter();
        search.setUserid("");
        search.setTitle(title);
        search.setPagesize(20);
        // The first hit is this post, because its title is unique.
        SupplyItemModel item = client().supplys(search).execute().body().get(0);
        SupplyModel stored = client().supply("" + item.getSupid()).execute().body();
        assertEquals("每天早上从南山到福田", stored.getContent());
        assertEquals("李女士", stored.getContact());
        assertEquals("13700002222", stored.getMobile());
    }

    @Test
    public void postingAWeiboUploadsItsPhotos() throws Exception {
        MainActivity_ main = community(3);
        AddWeiboActivity_ add = addScreen(main, AddWeiboActivity_.class);
        waitForUploadToken();

        ShadowActivity.IntentForResult picker = photoFrom(add, "从相册选取");
        // With no photos chosen yet, the album picker is started with request code 1000 and a
        // limit of nine.
        assertEquals(1000, picker.requestCode);
        assertEquals(9, picker.intent.getIntExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, 0));
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, picked(2));
        waitForPhotos(add, 2);

        // This must be registered before the camera source is chosen, because the camera's output
        // file is handed to the media store through this authority.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowActivity.IntentForResult camera = photoFrom(add, "拍照");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app picks the file the camera is to write. A JPEG written at that path takes the
        // camera's place. RESULT_OK with no data intent is the answer for a capture written to
        // EXTRA_OUTPUT.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(output.getPath()));
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitForPhotos(add, 3);

        String content = "今天拍了三张照片" + System.nanoTime();
        setText(add, R.id.etContent, content);
        add.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitUntil(add::isFinishing);

        SearchWeiboParameter search = new SearchWeiboParameter();
        search.setUserid(AppConfig.sharedInstance().getUserId());
        search.setPagesize(20);
        WeiboModel stored = client().weibo(search).execute().body().get(0);
        assertEquals(content, stored.getContent());
        assertEquals(3, stored.getPhotolist().size());
        for (WeiboModel.WeiboPhto photo : stored.getPhotolist()) {
            // uploaded through the storage stand-in, which the server serves back
            assertTrue(photo.getPhotopath().startsWith(ServiceGenerator.getBaseUrl() + "files/"));
            // Each photo URL must also be served, which is checked with a plain HTTP request.
            assertEquals(200, ((HttpURLConnection) new URL(photo.getPhotopath()).openConnection()).getResponseCode());
        }

        ListView list = list(page(main, WeiboFragment_.class).getView());
        pullDown(list);
        GridView grid = (GridView) row(list, rowWith(list, content)).findViewById(R.id.gridImage);
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void aWeiboTakesAtMostNinePhotosAndSomeText() throws Exception {
        // A new member logs in and opens the post screen directly, without the main screen.
        TestSupport.login(TestSupport.register("photographer", 2));
        AddWeiboActivity_ add = open(AddWeiboActivity_.class, new Intent());
        waitForUploadToken();
        // record() puts a new list into the shared map, and crouton() reads the same list. Keeping
        // the handle lets the test check later that no failure message appeared.
        List<String> shown = record(add);

        ShadowActivity.IntentForResult picker = photoFrom(add, "从相册选取");
        // A cancelled pick adds no photo, and as checked below it shows no failure.
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        picker = photoFrom(add, "从相册选取");
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, picked(7));
        waitForPhotos(add, 7);
        // the picker offers only the free places
        picker = photoFrom(add, "从相册选取");
        // Seven of nine places are taken, so the limit passed is 9 − 7 = 2.
        assertEquals(2, picker.intent.getIntExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, 0));
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, picked(2));
        waitForPhotos(add, 9);

        // With nine photos the camera choice is refused too, and no camera screen starts.
        add.findViewById(R.id.imgAdd).performClick();
        chooseInDialog("拍照");
        crouton(add, "最多添加9张图片");
        assertNull(shadowOf(add).getNextStartedActivity());
        // Nine photos but no text is still refused.
        submit(add, "请输入内容");
        // a cancel is no failure
        assertFalse(shown.contains("获取图片失败"));

        // without an upload token (its request failed) a photo is refused, and the screen says so
        AddWeiboActivity_ noToken;
        // The screen is opened with the network off, so its token request fails and the network
        // message shows. The network is back once the try block ends.
        try (AutoCloseable offline = TestSupport.offline()) {
            noToken = open(AddWeiboActivity_.class, new Intent());
            crouton(noToken, "抱歉，网络连接失败，请重试");
        }
        // Even with the network back, a picked photo is refused because no token was fetched, and
        // the grid stays empty.
        shadowOf(noToken).receiveResult(photoFrom(noToken, "从相册选取").intent, Activity.RESULT_OK, picked(1));
        crouton(noToken, "抱歉，上传失败，请重试");
        waitForPhotos(noToken, 0);
    }

    @Test
    public void aSessionEndedElsewhereGetsTheServersMessage() throws Exception {
        TestSupport.login(TestSupport.register("writer", 1));
        AddDiaryActivity_ add = open(AddDiaryActivity_.class, new Intent());
        // The session is ended on the server after the screen opened. The submit then gets the
        // server's login message, and the typed title stays in place.
        assertTrue(ServiceGenerator.createService(UserClient.class).logout().execute().isSuccess());
        setText(add, R.id.etTitle, "标题");
        setText(add, R.id.etContent, "内容");
        submit(add, "请先登录");
        assertEquals("标题", text(add, R.id.etTitle));
    }

    /**
     * Robolectric has no media store: Android asks it to scan the camera's output file of an app
     * that targets an SDK before 30, and takes a null answer badly. This one answers with the file.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Answers any call with a bundle whose EXTRA_STREAM is a file URI for the path argument.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        // @formatter:off
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations do nothing and return null or zero.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        // @formatter:on
    }

    /** The community bar's add button asks for a login first, then opens the post screen of the page. */
    private static <T extends Activity> T addScreen(MainActivity_ main, Class<T> cls) throws Exception {
        // The first tap, made while logged out, must open the login screen. After an API login the
        // same tap opens the page's post screen, which is built from the intent it started.
        bar(main).findViewById(R.id.imgLeft).performClick();
        next(main, LoginActivity_.class);
        TestSupport.login(TestSupport.register("author", 1));
        bar(main).findViewById(R.id.imgLeft).performClick();
        return open(cls, next(main, cls));
    }

    private static void submit(Activity activity, String refusal) throws Exception {
        // Every refusal is a crouton on the screen, and the screen stays open.
        activity.findViewById(R.id.btnSubmit).performClick();
        crouton(activity, refusal);
        assertFalse(activity.isFinishing());
    }

    private static void chooseInDialog(String item) {
        // Reads the most recent dialog's list and taps the row whose adapter item equals the text,
        // so the items must compare equal to plain strings. With no match the test fails, naming
        // the missing text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i))) {
                clickRow(items, i);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the dialog");
    }

    private static void pick(AddSupplyActivity_ add, int layout, String name) throws Exception {
        // Opens the single-select screen for a result and taps the named row, which must finish
        // that screen. Its result is handed back to the add screen. The matching field is then
        // checked: the province text for the province row, otherwise the city text.
        add.findViewById(layout).performClick();
        ShadowActivity.IntentForResult request = nextForResult(add);
        SingleSelectActivity_ select = open(SingleSelectActivity_.class, request.intent);
        ListView items = (ListView) select.findViewById(R.id.lvSignle);
        clickRow(items, rowWith(items, name));
        assertTrue(select.isFinishing());
        shadowOf(add).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(name, text(add, layout == R.id.layoutProvince ? R.id.txtProvince : R.id.txtCity));
    }

    private static ShadowActivity.IntentForResult photoFrom(AddWeiboActivity_ add, String source) {
        // The add button opens a source dialog, and the chosen source starts a screen for a
        // result. That request is returned for the test to answer.
        add.findViewById(R.id.imgAdd).performClick();
        chooseInDialog(source);
        return nextForResult(add);
    }

    private static void waitForUploadToken() throws Exception {
        // Polls the most recently shown dialog until it is no longer showing. A dialog must have
        // been shown before this is called, since the lookup is otherwise null.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void waitForPhotos(final AddWeiboActivity_ add, final int count) throws Exception {
        final GridView grid = (GridView) add.findViewById(R.id.gridImage);
        // Photos reach the grid after the result has been processed, so the adapter count is
        // polled rather than read once.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == count);
    }

    /** The picker stand-in's answer: the paths of the ticked photos. */
    private static Intent picked(int count) throws IOException {
        // Each call writes count new temporary JPEG files. Their absolute paths go under the
        // picker's selected-photos key, which is where the add screen reads them.
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = File.createTempFile("picked", ".jpg");
            jpeg(file);
            paths.add(file.getAbsolutePath());
        }
        return new Intent().putStringArrayListExtra(PhotoPickerActivity.KEY_SELECTED_PHOTOS, paths);
    }

    private static void jpeg(File file) throws IOException {
        // The camera's output directory may not exist yet, so it is created first. The file is a
        // blank 64 by 48 RGB JPEG written with ImageIO.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }
}
