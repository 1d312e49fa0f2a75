/*
 * Robolectric tests that drive the near tab's screens against the server that ServiceGenerator
 * points at. Each test first builds its data through the app's own API clients: it registers
 * members, edits profiles, gives zans and posts content. It then opens the real activities, waits
 * for their lists to fill, taps views and checks texts, started intents and the server's answers.
 * The position in the AppConfig singleton is shared state: member() sets it only while
 * registering, tests set it for the viewer, and tearDown resets it. Robolectric only records
 * activities started for a result, so each test opens the picker or search screen itself from the
 * recorded intent and feeds its result back to the opener.
 */
package com.dradetra.app;

import static com.dradetra.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.MemberClient;
import com.dradetra.app.API.Paramter.AddDiaryParameter;
import com.dradetra.app.API.Paramter.AddResponseParameter;
import com.dradetra.app.API.Paramter.AddSupplyParameter;
import com.dradetra.app.API.Paramter.AddWeiboParameter;
import com.dradetra.app.API.Paramter.EditProfileParameter;
import com.dradetra.app.API.Paramter.PagerParameter;
import com.dradetra.app.API.Paramter.ProfileParameter;
import com.dradetra.app.API.Paramter.RegisterParameter;
import com.dradetra.app.API.ResponseClient;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Activity.AddResponseActivity_;
import com.dradetra.app.Activity.AddSupplyActivity_;
import com.dradetra.app.Activity.AdvanceSearchActivity_;
import com.dradetra.app.Activity.LoginActivity_;
import com.dradetra.app.Activity.MemberDetailActivity_;
import com.dradetra.app.Activity.PhotoPagerActivity;
import com.dradetra.app.Activity.PhotoViewActivity;
import com.dradetra.app.Activity.SingleSelectActivity_;
import com.dradetra.app.Bean.RongCloudUserBean;
import com.dradetra.app.Fragment.Near.MemberFragment_;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.Utils.DBHelper;
import com.dradetra.app.Utils.Md5;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import io.rong.imkit.ConversationActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Response;

/** The near tab: member grid, quick and advanced search, member page, ask-for-response page, posting a response. */
@RunWith(RobolectricTestRunner.class)
public class NearTest {

    /**
     * Random suffixes on nicknames, contents and tags keep each run's data apart from rows that
     * earlier runs left on the server.
     */
    static final Random RANDOM = new Random();
    /**
     * Image bytes, decoded once and reused as the camera's photo, the gallery pick and the
     * uploaded avatar.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Before
    public void setUp() {
        // Resets shared test state. Croutons left from an earlier test are cancelled so that a
        // stale message cannot satisfy shows() here.
        TestSupport.setUp();
        Crouton.cancelAllCroutons();
    }

    @After
    public void tearDown() {
        // The position is global and outlives the test, so it goes back to (0, 0), the value these
        // tests use for no position.
        position(0, 0);
    }

    // ---- helpers

    static <T> T ok(Call<T> call) throws Exception {
        // Runs the request synchronously on the test thread. A non-success code fails the test
        // with that code, so a broken setup step stops before the screens are checked.
        Response<T> response = call.execute();
        assertTrue("server refused: " + response.code(), response.isSuccess());
        return response.body();
    }

    static void position(double lat, double lng) {
        // Both coordinates live in the AppConfig singleton, which later requests and screens read.
        AppConfig.sharedInstance().setLatitude(lat);
        AppConfig.sharedInstance().setLongitude(lng);
    }

    static <T> T json(Class<T> cls, String json) {
        // Gson reads a String in lenient mode, so the callers' unquoted keys and single-quoted
        // values parse.
        return new Gson().fromJson(json, cls);
    }

    /** A fresh member born in that year, registered from that position (0, 0: none). */
    static LoginModel member(String nick, int loveSort, int year, double lat, double lng) throws Exception {
        // The registration request is made while this position is current, so the server stores
        // the member there. The finally block restores (0, 0) even when registration fails.
        position(lat, lng);
        try {
            // The nickname gets up to nine random digits, so "近" becomes something like
            // "近123456789". The password is the MD5 of the shared test password, and every
            // member's birthday falls on the same month and day.
            return ok(ServiceGenerator.createService(UserClient.class).register(json(RegisterParameter.class,
                    "{mobile:" + TestSupport.newPhone() + ",password:'" + Md5.getEncrypted(TestSupport.PASSWORD) + "',nickName:'"
                            + nick + RANDOM.nextInt(1000000000) + "',lovesort:" + loveSort + ",year:" + year + ",month:4,day:20}")));
        } finally {
            position(0, 0);
        }
    }

    static LoginModel member(String nick, int loveSort) throws Exception {
        // Born 1990 and registered without a position.
        return member(nick, loveSort, 1990, 0, 0);
    }

    /** Sets the member's city (its province = city / 100), height 170, education 本科 and monolog. */
    static LoginModel profile(LoginModel user, int cityid, String monolog) throws Exception {
        // edituserinfo changes the logged-in member, so the test logs in as that member first. For
        // example, cityid 302 gives provinceid 3. The member page later shows education 4 as 本科.
        TestSupport.login(user);
        ok(ServiceGenerator.createService(UserClient.class).edituserinfo(json(EditProfileParameter.class, "{provinceid:"
                + cityid / 100 + ",cityid:" + cityid + ",height:170,education:4,monolog:'" + monolog + "'}")));
        // Returns the caller to a logged-out state.
        AppConfig.sharedInstance().clearLogin();
        return user;
    }

    static MemberClient members() {
        return ServiceGenerator.createService(MemberClient.class);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, so the activity's views and first requests exist
        // on return. A null intent is allowed.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static View bar(AppCompatActivity activity, int id) {
        // Looks only inside the action bar's custom view, where the title, search, add and back
        // controls sit.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A TextView with exactly this text on the activity's screen (Crouton puts its own there). */
    static boolean shows(Activity activity, String text) {
        // Searches from the decor view so that text a Crouton shows over the content is found as
        // well.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static TextView find(View view, String text) {
        // Depth-first search that returns the first TextView whose whole text matches. Partial
        // matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The loop repeats the instanceof check, so a view that is not a group runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Adapter adapter(AdapterView<?> list) {
        Adapter a = list.getAdapter();
        // A ListView with header or footer views wraps its adapter. Unwrapping makes positions
        // count data rows only, not the pull-to-refresh header.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static View row(AdapterView<?> list, int position) {
        // Builds a fresh, detached row from the adapter with no recycled view. This works for rows
        // that are off screen, and the test reads what the adapter would render.
        return adapter(list).getView(position, null, list);
    }

    /** The rows' texts; none while the list has no adapter yet (a picker sets it when its data came). */
    static List<String> texts(AdapterView<?> list, int textId) {
        // Adapter presence is checked on every pass because it may arrive only when the screen's
        // request answers. Until then the result is empty.
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter(list) != null && i < adapter(list).getCount(); i++) {
            out.add(text(row(list, i), textId));
        }
        return out;
    }

    static View rowWith(AdapterView<?> list, int textId, String text) throws Exception {
        // Waits until a row shows the text, then returns the first row that has it.
        waitUntil(() -> texts(list, textId).contains(text));
        return row(list, texts(list, textId).indexOf(text));
    }

    static Intent started(Activity activity, Class<?> cls) {
        // Takes the next recorded start from the queue. If nothing was started, the intent is null
        // and the test fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until the progress dialog that the last action opened is gone. */
    static void settle() throws Exception {
        // Runs the posted main-looper work first, so a dialog opened by the last click already
        // exists before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is captured once. A null means no dialog was ever shown, so there is nothing
        // to wait for.
        waitUntil(() -> dialog == null || !dialog.isShowing());
    }

    static View page(MainActivity_ main, int index) {
        // The fragment is found by its tag. These tests use page 0 as the member grid, page 1 as a
        // grid where the zanned member appears, and page 2 as the response list.
        return ((MemberFragment_) main.getSupportFragmentManager().findFragmentByTag("附近")).getPageList().get(index).getView();
    }

    @SuppressWarnings("unchecked")
    static <V extends AbsListView> V refreshable(View page, int id) {
        // The pull-to-refresh widget wraps the real list. The cast is unchecked, so a wrong id
        // would fail at the caller.
        return ((PullToRefreshAdapterViewBase<V>) page.findViewById(id)).getRefreshableView();
    }

    static GridView grid(MainActivity_ main, int page) {
        return refreshable(page(main, page), R.id.pull_refresh_grid);
    }

    static List<String> names(GridView grid) {
        return texts(grid, R.id.txtName);
    }

    static void pullUp(View pullToRefresh, AbsListView grid) throws Exception {
        // Scrolls to the last row and waits for layout. Only then does the drag below count as a
        // pull from the list's end rather than a plain scroll.
        grid.setSelection(grid.getCount() - 1);
        waitUntil(() -> grid.getLastVisiblePosition() == grid.getCount() - 1);
        // The touch starts 5 px above the widget's bottom edge and moves up in 10 px steps, 29
        // moves from dy 20 to dy 300, then lifts at 300 px.
        long t = SystemClock.uptimeMillis();
        float y = pullToRefresh.getHeight() - 5;
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int dy = 20; dy <= 300; dy += 10) {
            pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, 50, y - dy, 0));
        }
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 50, y - 300, 0));
    }

    /** Opens the picker behind layoutId, taps the row with that text and hands its answer back. */
    static void pick(Activity activity, int layoutId, String item) throws Exception {
        activity.findViewById(layoutId).performClick();
        // The click only records the picker's intent. The test opens the picker itself with that
        // same intent, so the picker receives its real arguments.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SingleSelectActivity_ select = open(SingleSelectActivity_.class, request.intent);
        ListView list = (ListView) select.findViewById(R.id.lvSignle);
        // Clicks the row at its own index, found after waiting for the picker's data to arrive.
        list.performItemClick(rowWith(list, R.id.txtContent, item), texts(list, R.id.txtContent).indexOf(item), 0);
        // A pick must close the picker, or the opener would never get an answer.
        assertTrue(select.isFinishing());
        // Delivers the picker's result code and data to the opener as the answer to the original
        // request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    // ---- jobs

    @Test
    public void memberGridShowsNearMembersPagesOnPullUpCachesThemAndOpensTheMemberPage() throws Exception {
        // Latitude falls in [-60, 60) and longitude in [-170, 170), in steps of 0.001. A fresh
        // spot keeps members from other runs out of the first page.
        double lat = RANDOM.nextInt(120000) / 1000.0 - 60, lng = RANDOM.nextInt(340000) / 1000.0 - 170;
        List<LoginModel> near = new ArrayList<>();
        // Twenty members at the same spot. Their love sorts cycle 1, 2, 3.
        for (int i = 0; i < 20; i++) {
            near.add(member("近", i % 3 + 1, 1990, lat, lng));
        }
        // 0.1 degree of latitude is about 11 km north, so this member sorts after the twenty at 0
        // km.
        LoginModel far = member("远", 2, 1990, lat + 0.1, lng);
        LoginModel star = near.get(0);
        // The other nineteen each give a zan to the first member, so that member shows in the list
        // on page 1.
        for (int i = 1; i < 20; i++) {
            TestSupport.login(near.get(i));
            ok(members().zan(star.getUserid()));
        }
        AppConfig.sharedInstance().clearLogin();
        // The viewer is logged out and stands on the members' spot.
        position(lat, lng);

        MainActivity_ main = open(MainActivity_.class, null);
        GridView grid = grid(main, 0);
        // The first page holds exactly the twenty members at 0 km, not the far one.
        waitUntil(() -> grid.getCount() == 20);
        // nearest first, the newest of equals first: my 20 at 0 km
        for (int i = 0; i < 20; i++) {
            // Equal distances list the latest registration first, so row 0 is near[19].
            LoginModel m = near.get(19 - i);
            View cell = row(grid, i);
            assertEquals(m.getUsername(), text(cell, R.id.txtName));
            assertEquals("0 km", text(cell, R.id.txtDistance));
            // The cell shows one letter per love sort. For example, love sort 2 gives
            // "TPH".substring(1, 2), which is "P".
            assertEquals("TPH".substring(m.getLovesort() - 1, m.getLovesort()), text(cell, R.id.txtLoveSort));
            // Showing a cell also stores the member's name in the local xUtils database under its
            // user id.
            assertEquals(m.getUsername(), x.getDb(DBHelper.getDaoConfig()).selector(RongCloudUserBean.class)
                    .where("userId", "=", m.getUserid()).findFirst().getUserName());
        }

        // Pulling up loads the next page and appends it. Row 0 stays the same, and the far member
        // becomes row 20.
        pullUp(page(main, 0).findViewById(R.id.pull_refresh_grid), grid);
        waitUntil(() -> grid.getCount() > 20);
        assertEquals(near.get(19).getUsername(), names(grid).get(0));
        assertEquals(far.getUsername(), names(grid).get(20));
        // 0.1 degree of latitude is about 11.1 km, which the cell shows rounded as "11 km".
        assertEquals("11 km", text(row(grid, 20), R.id.txtDistance));

        GridView stars = grid(main, 1);
        waitUntil(() -> names(stars).contains(star.getUsername()));
        // near[1] was never zanned, so it must not appear there.
        assertFalse(names(stars).contains(near.get(1).getUsername()));

        // Tapping a cell starts the member page with that member's id and name as extras.
        grid.performItemClick(row(grid, 20), 20, 0);
        Intent detail = started(main, MemberDetailActivity_.class);
        assertEquals(far.getUserid(), detail.getStringExtra("UserId"));
        assertEquals(far.getUsername(), detail.getStringExtra("UserName"));
    }

    @Test
    public void quickSearchFiltersByLoveSortAndUserIdAndResetClearsThem() throws Exception {
        // Love sort 2 matches the P button and love sort 1 matches T, by the same letter order as
        // the grid.
        LoginModel p = member("搜P", 2);
        LoginModel t = member("搜T", 1);
        MainActivity_ main = open(MainActivity_.class, null);
        GridView grid = grid(main, 0);
        waitUntil(() -> names(grid).contains(p.getUsername()));
        View search = page(main, 0).findViewById(R.id.layoutSearch);
        EditText userId = (EditText) search.findViewById(R.id.etUserId);

        // The search icon shows the panel, and OK hides it again.
        bar(main, R.id.imgSearch).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        search.findViewById(R.id.txtT).performClick();
        // Spaces around the id must not stop the match.
        userId.setText(" " + t.getUserid() + " ");
        search.findViewById(R.id.layoutSearchOK).performClick();
        assertEquals(View.GONE, search.getVisibility());
        waitUntil(() -> names(grid).equals(Arrays.asList(t.getUsername())));

        // the sort counts too: P with T's id finds nobody
        bar(main, R.id.imgSearch).performClick();
        search.findViewById(R.id.txtP).performClick();
        search.findViewById(R.id.layoutSearchOK).performClick();
        // An empty answer gives no row to wait for, so the test waits for the request's dialog to
        // close instead.
        settle();
        assertEquals(0, grid.getCount());

        bar(main, R.id.imgSearch).performClick();
        // Reset empties the id field and lists everyone again.
        search.findViewById(R.id.layoutReset).performClick();
        assertEquals("", userId.getText().toString());
        waitUntil(() -> names(grid).containsAll(Arrays.asList(p.getUsername(), t.getUsername())));

        // re-created (as on a rotation), the screen's search bar still opens on the shown list
        ActivityController<MainActivity_> turned = Robolectric.buildActivity(MainActivity_.class).setup().recreate();
        settle();
        bar(turned.get(), R.id.imgSearch).performClick();
        assertEquals(View.VISIBLE, page(turned.get(), 0).findViewById(R.id.layoutSearch).getVisibility());
    }

    @Test
    public void advancedSearchHandsItsFiltersBackAndTheGridReloadsWithThem() throws Exception {
        // Only this member matches every filter below: city 302 in province 3, love sort 2 and
        // birth year 1990. Each of the other three members misses exactly one filter.
        LoginModel hit = profile(member("高级", 2), 302, "");
        LoginModel otherCity = profile(member("别城", 2), 301, "");
        LoginModel otherSort = profile(member("别类", 1), 302, "");
        LoginModel older = profile(member("年长", 2, 1960, 0, 0), 302, "");
        MainActivity_ main = open(MainActivity_.class, null);
        GridView grid = grid(main, 0);
        // The last registered member being shown means the grid has loaded all four.
        waitUntil(() -> names(grid).contains(older.getUsername()));

        bar(main, R.id.imgSearch).performClick();
        page(main, 0).findViewById(R.id.btnAdvanceSearch).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AdvanceSearchActivity_ advance = open(AdvanceSearchActivity_.class, request.intent);

        advance.findViewById(R.id.layoutCity).performClick();
        // Choosing a city before a province starts no picker and only shows a message.
        assertNull(shadowOf(advance).getNextStartedActivityForResult());
        waitUntil(() -> shows(advance, "请先选择省份"));

        // Parallel arrays, picked in this order because the city picker needs a province first.
        int[] layouts = {R.id.layoutGroup, R.id.layoutStartAge, R.id.layoutEndAge, R.id.layoutProvince, R.id.layoutCity};
        int[] labels = {R.id.txtSelectCategory, R.id.txtStartAge, R.id.txtEndAge, R.id.txtProvince, R.id.txtCity};
        String[] chosen = {"P", "30", "45", "广东省", "深圳市"};
        for (int i = 0; i < layouts.length; i++) {
            pick(advance, layouts[i], chosen[i]);
            assertEquals(chosen[i], ((TextView) advance.findViewById(labels[i])).getText().toString());
        }
        // Search finishes the screen with its filters as the result, and the grid reloads with
        // them.
        advance.findViewById(R.id.btnSearch).performClick();
        assertTrue(advance.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(advance).getResultCode(), shadowOf(advance).getResultIntent());
        // The member born 1960 falls outside the chosen 30 to 45 range, so the test waits for that
        // member to drop out.
        waitUntil(() -> names(grid).contains(hit.getUsername()) && !names(grid).contains(older.getUsername()));
        assertFalse(names(grid).contains(otherCity.getUsername()));
        assertFalse(names(grid).contains(otherSort.getUsername()));

        // back changes nothing
        List<String> before = names(grid);
        page(main, 0).findViewById(R.id.btnAdvanceSearch).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        AdvanceSearchActivity_ again = open(AdvanceSearchActivity_.class, request.intent);
        // The action bar's back button closes the screen, and its result still reaches main. Main
        // must ignore that result.
        bar(again, R.id.imgLeft).performClick();
        assertTrue(again.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        settle();
        assertEquals(before, names(grid));
    }

    @Test
    public void theBackKeyInAPickerLeavesTheScreenThatOpenedItAsItWas() throws Exception {
        member("返回", 2);
        MainActivity_ main = open(MainActivity_.class, null);
        GridView grid = grid(main, 0);
        waitUntil(() -> !names(grid).isEmpty());
        List<String> before = names(grid);
        bar(main, R.id.imgSearch).performClick();
        page(main, 0).findViewById(R.id.btnAdvanceSearch).performClick();
        IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        AdvanceSearchActivity_ advance = open(AdvanceSearchActivity_.class, search.intent);
        pick(advance, R.id.layoutProvince, "广东省");

        // Backing out of the city picker keeps the search screen open. The chosen province stays,
        // and the city keeps its placeholder.
        backKeyIn(advance, R.id.layoutCity);
        assertFalse(advance.isFinishing());
        assertEquals("广东省", text(advance.getWindow().getDecorView(), R.id.txtProvince));
        assertEquals("点击选择", text(advance.getWindow().getDecorView(), R.id.txtCity));
        advance.onBackPressed();
        // Backing out of the search screen delivers its result to main, and the grid must not
        // reload with different filters.
        shadowOf(main).receiveResult(search.intent, shadowOf(advance).getResultCode(), shadowOf(advance).getResultIntent());
        settle();
        assertFalse(main.isFinishing());
        assertEquals(before, names(grid));

        // The supply screen needs a logged-in member, and its province picker must also survive a
        // Back.
        TestSupport.login(member("卖家", 1));
        AddSupplyActivity_ add = open(AddSupplyActivity_.class, null);
        backKeyIn(add, R.id.layoutProvince);
        assertFalse(add.isFinishing());
        assertEquals("点击选择", text(add.getWindow().getDecorView(), R.id.txtProvince));
    }

    /** Opens the picker behind layoutId and leaves it with the phone's Back key. */
    static void backKeyIn(Activity activity, int layoutId) {
        // Whatever result the picker set after Back is still delivered, so the opener's result
        // handler runs on it.
        activity.findViewById(layoutId).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SingleSelectActivity_ select = open(SingleSelectActivity_.class, request.intent);
        select.onBackPressed();
        assertTrue(select.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    static ListView responses(MainActivity_ main) {
        // The bar's response tab switches the pager to page 2, whose list this returns.
        bar(main, R.id.txtResponse).performClick();
        return refreshable(page(main, 2), R.id.pull_refresh_list);
    }

    @Test
    public void askForResponsePageListsResponsesAndRespondOpensAChat() throws Exception {
        LoginModel author = member("求回应", 3);
        String content = "周末一起爬山吗" + RANDOM.nextInt(1000000);
        TestSupport.login(author);
        // Posts through the API as the author, with an image URL under the server's files path.
        ok(ServiceGenerator.createService(ResponseClient.class).response(json(AddResponseParameter.class,
                "{content:'" + content + "',imageurl:'" + ServiceGenerator.getBaseUrl() + "files/none.jpg'}")));
        AppConfig.sharedInstance().clearLogin();

        MainActivity_ main = open(MainActivity_.class, null);
        // Waits for the logged-out list to load the post and finds it by its random content.
        View row = rowWith(responses(main), R.id.txtContent, content);
        assertEquals(author.getUsername(), text(row, R.id.txtUserName));

        // Respond starts the chat library's conversation screen aimed at the post's author.
        row.findViewById(R.id.btnResponse).performClick();
        Intent chat = started(main, ConversationActivity.class);
        assertEquals(author.getUserid(), chat.getStringExtra("targetId"));
        assertEquals(author.getUsername(), chat.getStringExtra("title"));
    }

    /** Taps 上传照片 and the chooser's row (0 拍照, 1 从相册选取); returns the started request. */
    static IntentForResult photoSource(AddResponseActivity_ add, int which) {
        // The add button opens a chooser dialog, and the item click picks its row by position.
        add.findViewById(R.id.imgAdd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
        return shadowOf(add).getNextStartedActivityForResult();
    }

    @Test
    public void postingAResponseNeedsALoginTextAndAnUploadedPhoto() throws Exception {
        LoginModel author = member("发回应", 1);
        MainActivity_ main = open(MainActivity_.class, null);
        responses(main);
        // A logged-out tap on add only starts the login screen.
        bar(main, R.id.imgAdd).performClick();
        started(main, LoginActivity_.class);

        TestSupport.login(author);
        bar(main, R.id.imgAdd).performClick();
        AddResponseActivity_ add = open(AddResponseActivity_.class, started(main, AddResponseActivity_.class));
        // Lets the requests the screen makes on start finish before publish is tapped.
        settle();
        View publish = bar(add, R.id.txtRight);
        // The checks run in order: content first, then the photo.
        publish.performClick();
        waitUntil(() -> shows(add, "请输入内容"));
        String content = "今晚看电影" + RANDOM.nextInt(1000000);
        ((EditText) add.findViewById(R.id.etContent)).setText(content);
        publish.performClick();
        waitUntil(() -> shows(add, "请上传照片"));

        // the camera writes the photo where the app asked, then answers OK
        Robolectric.setupContentProvider(CommunityPostTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentForResult camera = photoSource(add, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app asked the camera to write to this Uri. The test writes the image into the app's
        // external Pictures folder under the Uri's last path segment.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(add.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            out.write(PNG);
        }
        // The camera answers OK with no data, because the app named the output itself.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitUntil(() -> add.findViewById(R.id.imagePreview).getVisibility() == View.VISIBLE);

        publish.performClick();
        // With content and an uploaded photo, publishing closes the screen.
        waitUntil(add::isFinishing);

        AppConfig.sharedInstance().clearLogin();
        // A fresh logged-out main screen must list the new post under its author.
        View row = rowWith(responses(open(MainActivity_.class, null)), R.id.txtContent, content);
        assertEquals(author.getUsername(), text(row, R.id.txtUserName));
    }

    // ---- the member page, opened as the grid opens it

    static MemberDetailActivity_ detail(LoginModel member) throws Exception {
        // Uses the same extras the grid's tap sets.
        Intent intent = new Intent().putExtra("UserId", member.getUserid()).putExtra("UserName", member.getUsername());
        MemberDetailActivity_ page = open(MemberDetailActivity_.class, intent);
        // The page is ready once its detail line has text, or once the server's error message
        // shows.
        waitUntil(() -> ((TextView) page.findViewById(R.id.txtDetail)).getText().length() > 0 || shows(page, "用户不存在"));
        return page;
    }

    @Test
    public void memberPageShowsTheMembersDataPhotosAvatarDiariesAndSupplies() throws Exception {
        String tag = "" + RANDOM.nextInt(1000000000);
        // Profile city 302 and a tagged monolog. The member stays logged in for the uploads below.
        LoginModel m = TestSupport.login(profile(member("详情", 2), 302, "喜欢安静" + tag));
        ok(ServiceGenerator.createService(UserClient.class).uploadprofile(json(ProfileParameter.class,
                "{profile:'" + Base64.getEncoder().encodeToString(PNG) + "'}")));
        String base = ServiceGenerator.getBaseUrl() + "files/";
        // Expected order c, a, b: the later post's photo comes first, then the earlier post's
        // photos in their own order.
        String[] photos = {base + "c" + tag + ".jpg", base + "a" + tag + ".jpg", base + "b" + tag + ".jpg"};
        CommunityClient community = ServiceGenerator.createService(CommunityClient.class);
        ok(community.addweibo(json(AddWeiboParameter.class, "{content:'照片',photo:[{url:'" + photos[1] + "'},{url:'" + photos[2] + "'}]}")));
        ok(community.addweibo(json(AddWeiboParameter.class, "{content:'照片',photo:[{url:'" + photos[0] + "'}]}")));
        ok(community.adddiary(json(AddDiaryParameter.class, "{title:'日记" + tag + "',content:'内容'}")));
        ok(community.addSupply(json(AddSupplyParameter.class, "{type:0,catid:1,provinceid:3,cityid:302,title:'供需" + tag
                + "',content:'内容',contact:'王',mobile:'13900000000'}")));
        // Reads the avatar URL the server produced from the upload, to compare with the page's
        // tap.
        String avatar = ok(ServiceGenerator.createService(UserClient.class).userintro(m.getUserid())).getAvatar();
        AppConfig.sharedInstance().clearLogin();

        MemberDetailActivity_ page = detail(m);
        View screen = page.getWindow().getDecorView();
        assertEquals(m.getUsername(), ((TextView) bar(page, R.id.txtTitle)).getText().toString());
        // The line ends with height, province-city, zan count and charm value. Whatever comes
        // before these is not checked.
        assertTrue(text(screen, R.id.txtDetail), text(screen, R.id.txtDetail).endsWith(" 170cm 广东省-深圳市 0赞 魅力值 0"));
        assertEquals("喜欢安静" + tag, text(screen, R.id.txtMonoLog));
        assertEquals("广东省 深圳市", text(screen, R.id.txtCity));
        assertEquals("本科", text(screen, R.id.txtEducation));
        // the page answers the chat library for its own member only
        assertEquals(m.getUsername(), page.getUserInfo(m.getUserid()).getName());
        assertNull(page.getUserInfo(m.getUserid() + "0"));
        assertNotNull(find(page.findViewById(R.id.layoutDiary), "日记" + tag));
        assertNotNull(find(page.findViewById(R.id.layoutSupply), "供需" + tag));

        GridView grid = (GridView) page.findViewById(R.id.scrollPhoto);
        assertEquals(3, grid.getCount());
        // Tapping photo 1 opens the pager at index 1 with every photo URL in shown order.
        grid.performItemClick(row(grid, 1), 1, 0);
        Intent pager = started(page, PhotoPagerActivity.class);
        assertEquals(1, pager.getIntExtra("index", -1));
        assertArrayEquals(photos, pager.getStringArrayExtra("imgs"));

        page.findViewById(R.id.imgProfile).performClick();
        // An empty avatar URL would make the next check meaningless.
        assertTrue(avatar.length() > 0);
        assertEquals(avatar, started(page, PhotoViewActivity.class).getStringExtra("url"));

        // logged out: no settings menu; follow, zan and message only prompt for a login
        assertEquals(View.GONE, bar(page, R.id.imgSetting).getVisibility());
        // Each of the three clicks must show a message and start nothing.
        for (int id : new int[]{R.id.imgFollow, R.id.imgZans, R.id.imgMessage}) {
            page.findViewById(id).performClick();
        }
        waitUntil(() -> shows(page, "请先登录"));
        // Nothing was started, so the login prompt is the only reaction.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aLoggedInViewerFollowsZansMessagesAndBlacklistsTheMember() throws Exception {
        LoginModel m = member("被关注", 1);
        LoginModel viewer = TestSupport.login(member("访客", 3));
        MemberDetailActivity_ page = detail(m);
        // A logged-in viewer looking at someone else sees the action bar.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutAction).getVisibility());

        page.findViewById(R.id.imgFollow).performClick();
        waitUntil(() -> shows(page, "关注成功"));
        // The member just followed is first in the viewer's following list on the server.
        assertEquals(m.getUserid(), ok(members().getfollowing(new PagerParameter(), viewer.getUserid())).get(0).getUserid());

        page.findViewById(R.id.imgZans).performClick();
        waitUntil(() -> shows(page, "赞成功"));
        // The viewer is first in the member's zan list on the server.
        assertEquals(viewer.getUserid(), ok(members().getzans(new PagerParameter(), m.getUserid())).get(0).getUserid());

        page.findViewById(R.id.imgMessage).performClick();
        Intent chat = started(page, ConversationActivity.class);
        assertEquals(m.getUserid(), chat.getStringExtra("targetId"));
        assertEquals(m.getUsername(), chat.getStringExtra("title"));

        // the settings menu (a v7 PopupMenu) and its item 黑名单
        bar(page, R.id.imgSetting).performClick();
        // The menu opens as a popup window, whose content is a ListView of MenuItems.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        assertEquals("黑名单", ((MenuItem) menu.getAdapter().getItem(0)).getTitle());
        menu.performItemClick(null, 0, 0);
        waitUntil(() -> shows(page, "拉黑成功"));
        // The block goes through to the server's block list.
        assertEquals(m.getUserid(), ok(members().getblock(new PagerParameter(), viewer.getUserid())).get(0).getUserid());
    }

    // ---- rules and error paths

    @Test
    public void ownPageHidesTheActionsAndAnUnknownMemberShowsTheServersMessage() throws Exception {
        LoginModel m = TestSupport.login(member("本人", 2));
        // On one's own page the actions are hidden.
        assertEquals(View.GONE, detail(m).findViewById(R.id.layoutAction).getVisibility());

        // A member with user id "0" whom the server cannot find.
        LoginModel nobody = json(LoginModel.class, "{userid:'0',username:'无此人'}");
        MemberDetailActivity_ unknown = detail(nobody);
        assertTrue(shows(unknown, "用户不存在"));
        // with no member loaded its controls do nothing
        for (int id : new int[]{R.id.imgProfile, R.id.imgFollow, R.id.imgZans, R.id.imgMessage}) {
            unknown.findViewById(id).performClick();
        }
        bar(unknown, R.id.imgSetting).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        // Lets any request the menu item might make run out before checking.
        settle();
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void unknownDistanceShowsUnknownAndAGalleryPhotoUploadsUnlessItHasNoUploadToken() throws Exception {
        // Registered without a position, so the grid shows "未知" instead of a distance.
        LoginModel nowhere = member("无位置", 1);
        View cell = rowWith(grid(open(MainActivity_.class, null), 0), R.id.txtName, nowhere.getUsername());
        assertEquals("未知", text(cell, R.id.txtDistance));

        TestSupport.login(nowhere);
        AddResponseActivity_ add = open(AddResponseActivity_.class, null);
        settle();
        // The list gathers the messages the screen shows from here on, for the check after the
        // gallery pick.
        List<String> shown = CommunityTest.record(add);
        IntentForResult gallery = photoSource(add, 1);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A cancelled pick leaves the preview hidden.
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, add.findViewById(R.id.imagePreview).getVisibility());

        // A random gallery Uri whose stream returns the image bytes.
        Uri picked = Uri.parse("content://media/external/images/media/" + RANDOM.nextInt(100000));
        shadowOf(add.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(PNG));
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> add.findViewById(R.id.imagePreview).getVisibility() == View.VISIBLE);
        // a cancel is no failure
        assertFalse(shown.contains("获取图片失败"));

        // without an upload token (its request failed) the photo is refused, and the screen says so
        AddResponseActivity_ noToken;
        // While offline, the screen's start-up request fails and shows the network message.
        // Closing the try block turns the network back on.
        try (AutoCloseable offline = TestSupport.offline()) {
            noToken = CommunityTest.open(AddResponseActivity_.class, new Intent());
            CommunityTest.crouton(noToken, "抱歉，网络连接失败，请重试");
        }
        // Even online again, a photo picked on a screen without a token shows the upload-failed
        // message, and no preview appears.
        shadowOf(noToken.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(PNG));
        shadowOf(noToken).receiveResult(photoSource(noToken, 1).intent, Activity.RESULT_OK, new Intent().setData(picked));
        CommunityTest.crouton(noToken, "抱歉，上传失败，请重试");
        assertEquals(View.GONE, noToken.findViewById(R.id.imagePreview).getVisibility());
    }
}
