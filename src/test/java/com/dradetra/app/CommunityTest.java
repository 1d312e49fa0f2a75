/*
 * Exercises the community tab's four pages and the hot list against the test server, opening each
 * item's detail, author and comment screens. It also holds the helpers that CommunityPostTest
 * reuses. Content is usually created through CommunityClient while logged in, after which the
 * login is cleared and the screens are browsed logged out. open() and record() note each text
 * added to an activity's content in the SHOWN map, and crouton() polls and clears those notes.
 * List helpers build rows from the adapter and click them by position. next() and nextForResult()
 * take started intents in order.
 */
package com.dradetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetra.app.API.CommunityClient;
import com.dradetra.app.API.Paramter.AddDiaryParameter;
import com.dradetra.app.API.Paramter.AddSupplyParameter;
import com.dradetra.app.API.Paramter.AddWeiboParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Activity.AddDiaryCommentActivity_;
import com.dradetra.app.Activity.AddWeiboCommentActivity_;
import com.dradetra.app.Activity.DiaryCommentActivity_;
import com.dradetra.app.Activity.DiaryDetailActivity_;
import com.dradetra.app.Activity.LoginActivity_;
import com.dradetra.app.Activity.MemberDetailActivity_;
import com.dradetra.app.Activity.PartyDetailActivity_;
import com.dradetra.app.Activity.PhotoPagerActivity;
import com.dradetra.app.Activity.SupplyDetailActivity_;
import com.dradetra.app.Activity.WeiboCommentActivity_;
import com.dradetra.app.Fragment.Community.CommunityFragment_;
import com.dradetra.app.Fragment.Community.DiaryFragment_;
import com.dradetra.app.Fragment.Community.HotFragment_;
import com.dradetra.app.Fragment.Community.PartyFragment_;
import com.dradetra.app.Fragment.Community.SupplyFragment_;
import com.dradetra.app.Fragment.Community.WeiboFragment_;
import com.dradetra.app.Model.LoginModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The community tab's lists and detail screens; the posting screens are in CommunityPostTest. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Crouton's queue is static: one left by an earlier test would hold back the next
        Crouton.cancelAllCroutons();
    }

    @Test
    public void diaryOpensItsDetailAuthorAndComments() throws Exception {
        // The diary is posted through the API by its author. The login is then cleared, so the
        // list and detail are seen logged out.
        LoginModel author = TestSupport.login(TestSupport.register("diarist", 1));
        String title = "日记" + System.nanoTime();
        addDiary(title, "今天去爬山了");
        AppConfig.sharedInstance().clearLogin();

        MainActivity_ main = community(0);
        ListView list = list(page(main, DiaryFragment_.class).getView());
        // Clicking the row opens the detail screen, and its intent, which carries the diary's id,
        // is built into a real activity.
        clickRow(list, rowWith(list, title));
        Intent toDetail = next(main, DiaryDetailActivity_.class);
        final DiaryDetailActivity_ detail = open(DiaryDetailActivity_.class, toDetail);
        // The detail fills in once its request returns, so the title is awaited before the other
        // fields are read.
        waitText(detail, R.id.txtTitle, title);
        assertEquals(author.getUsername(), text(detail, R.id.txtUserName));
        assertEquals("今天去爬山了", text(detail, R.id.txtContent));
        // A fresh diary has no comments yet.
        assertEquals("0", text(detail, R.id.txtCommentCount));

        // The author row opens that member's page with the author's id.
        detail.findViewById(R.id.layoutNick).performClick();
        assertEquals(author.getUserid(), next(detail, MemberDetailActivity_.class).getStringExtra("UserId"));
        detail.findViewById(R.id.layoutCommentCount).performClick();
        DiaryCommentActivity_ comments = open(DiaryCommentActivity_.class, next(detail, DiaryCommentActivity_.class));
        // Posts a comment, checks a pull-up, then pulls offline, all on the same comments screen.
        commentThroughTheScreens(comments, AddDiaryCommentActivity_.class, "写得真好");
        pullUpKeepsOneOfEach(comments);
        pullDownOffline(comments, list(comments.getWindow().getDecorView()));

        // The comment also reached the server, as the first one stored for this diary.
        assertEquals("写得真好", client().diarycomments(toDetail.getStringExtra("DiaryID")).execute().body().get(0).getContent());

        // a diary that did not load: its author row does nothing
        DiaryDetailActivity_ gone = open(DiaryDetailActivity_.class, new Intent().putExtra("DiaryID", "0"));
        NearTest.settle();
        // Since the diary did not load, the tap starts nothing.
        gone.findViewById(R.id.layoutNick).performClick();
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void communityPagesShowAgainAfterATabSwitch() throws Exception {
        TestSupport.login(TestSupport.register("diarist", 1));
        String title = "日记" + System.nanoTime();
        addDiary(title, "回来再看");
        AppConfig.sharedInstance().clearLogin();

        MainActivity_ main = community(0);
        rowWith(list(page(main, DiaryFragment_.class).getView()), title);
        // Switches to the first tab and back to the community tab. The diary page must show the
        // post again and be one of the pager's four children.
        main.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        NearTest.settle();
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        // Runs the queued tab-switch work, so the pager's pages are attached before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        final ViewPager pager = (ViewPager) page(main, CommunityFragment_.class).getView().findViewById(R.id.pager);
        TestSupport.waitUntil(() -> pager.getChildCount() == 4);
        rowWith(list(page(main, DiaryFragment_.class).getView()), title);
        assertTrue(pager.indexOfChild(page(main, DiaryFragment_.class).getView()) >= 0);
    }

    @Test
    public void supplyOpensItsDetailAndAuthor() throws Exception {
        LoginModel author = TestSupport.login(TestSupport.register("seller", 2));
        String title = "转让" + System.nanoTime();
        AddSupplyParameter supply = new AddSupplyParameter();
        supply.setCatid(4);
        supply.setType(0);
        supply.setTitle(title);
        supply.setProvinceid(4);
        supply.setCityid(401);
        supply.setContent("九成新的书架");
        supply.setContact("王先生");
        supply.setMobile("13900001111");
        supply.setMoney("50");
        assertTrue(client().addSupply(supply).execute().isSuccess());
        AppConfig.sharedInstance().clearLogin();

        MainActivity_ main = community(1);
        ListView list = list(page(main, SupplyFragment_.class).getView());
        int row = rowWith(list, title);
        // The money string 50 shows on the row as ¥ 50.
        assertTrue(shows(row(list, row), "¥ 50"));
        clickRow(list, row);
        // The detail shows content, phone and seller name once its title has loaded.
        SupplyDetailActivity_ detail = open(SupplyDetailActivity_.class, next(main, SupplyDetailActivity_.class));
        waitText(detail, R.id.txtSupplyTitle, title);
        assertEquals("九成新的书架", text(detail, R.id.txtContent));
        assertEquals("13900001111", text(detail, R.id.txtPhone));
        assertEquals(author.getUsername(), text(detail, R.id.txtUserName));

        // The info row opens the seller's member page.
        detail.findViewById(R.id.layoutInfo).performClick();
        assertEquals(author.getUserid(), next(detail, MemberDetailActivity_.class).getStringExtra("UserId"));
    }

    @Test
    public void partiesShowTheirStatusAndTakeASignUp() throws Exception {
        MainActivity_ main = community(2);
        // The party page hides the bar's add button.
        assertEquals(View.GONE, bar(main).findViewById(R.id.imgLeft).getVisibility());
        ListView list = list(page(main, PartyFragment_.class).getView());
        // Each row shows a status label. Here it is checked for a party that has ended, and for an
        // open party as seen while logged out.
        assertEquals("已经结束", status(row(list, rowWith(list, "海边露营烧烤派对"))));
        int open = rowWith(list, "周末香山徒步交友");
        assertEquals("请先登录", status(row(list, open)));
        clickRow(list, open);
        Intent toDetail = next(main, PartyDetailActivity_.class);
        String id = toDetail.getStringExtra("PartyId");

        PartyDetailActivity_ detail = open(PartyDetailActivity_.class, toDetail);
        // Logged out, the detail button shows the same login prompt and is disabled.
        assertFalse(waitText(detail, R.id.btnStatus, "请先登录").isEnabled());

        TestSupport.login(TestSupport.register("partygoer", 1));
        // The count is read from the server before the detail is reopened as a logged-in member.
        int before = client().party(id).execute().body().getSignupcount();
        detail = open(PartyDetailActivity_.class, toDetail);
        // the layout already says 我要报名: wait for the count that only the party's answer brings
        waitText(detail, R.id.txtJoinCount, "已报名: " + before);
        assertEquals("我要报名", text(detail, R.id.btnStatus));
        assertTrue(detail.findViewById(R.id.btnStatus).isEnabled());

        // both the phone and the QQ number are needed
        join(detail, "13812345678", "");
        // The refusal leaves the server's count unchanged.
        crouton(detail, "请填写手机号码和QQ号码");
        assertEquals(before, client().party(id).execute().body().getSignupcount());
        join(detail, "13812345678", "87654321");
        // A complete sign-up raises the count by one. It is polled, since the request ends after
        // the click.
        TestSupport.waitUntil(() -> client().party(id).execute().body().getSignupcount() == before + 1);

        // A reopened detail shows the joined state, a disabled button and the raised count. The
        // list row shows the joined state after a pull.
        detail = open(PartyDetailActivity_.class, toDetail);
        assertFalse(waitText(detail, R.id.btnStatus, "已报名").isEnabled());
        assertEquals("已报名: " + (before + 1), text(detail, R.id.txtJoinCount));
        pullDown(list);
        TestSupport.waitUntil(() -> "已报名".equals(status(row(list, rowWith(list, "周末香山徒步交友")))));

        // a party that is gone, or no network: the screen says why
        crouton(open(PartyDetailActivity_.class, new Intent().putExtra("PartyId", "0")), "活动不存在");
        // With the network off, the detail reports the network failure. Leaving the try block
        // brings the network back.
        try (AutoCloseable offline = TestSupport.offline()) {
            crouton(open(PartyDetailActivity_.class, toDetail), "抱歉，网络连接失败，请重试");
        }
    }

    @Test
    public void weiboShowsPhotosAndOpensItsComments() throws Exception {
        LoginModel poster = TestSupport.login(TestSupport.register("poster", 2));
        String content = "碎碎念" + System.nanoTime();
        // Two photo URLs under the server's files path, kept in this order so the pager extras can
        // be compared with them exactly.
        String[] urls = {ServiceGenerator.getBaseUrl() + "files/a.jpg", ServiceGenerator.getBaseUrl() + "files/b.jpg"};
        AddWeiboParameter weibo = new AddWeiboParameter();
        weibo.setContent(content);
        weibo.setPhoto(Arrays.asList(photo(urls[0]), photo(urls[1])));
        assertTrue(client().addweibo(weibo).execute().isSuccess());
        AppConfig.sharedInstance().clearLogin();

        MainActivity_ main = community(3);
        ListView list = list(page(main, WeiboFragment_.class).getView());
        int row = rowWith(list, content);
        GridView grid = (GridView) row(list, row).findViewById(R.id.gridImage);
        assertEquals(2, grid.getAdapter().getCount());
        // Clicking the second image opens the photo pager at index 1, with both URLs in order.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        Intent pager = next(main, PhotoPagerActivity.class);
        assertEquals(1, pager.getIntExtra("index", -1));
        assertArrayEquals(urls, pager.getStringArrayExtra("imgs"));

        // Clicking the row itself opens the comments screen.
        clickRow(list, row);
        Intent toComments = next(main, WeiboCommentActivity_.class);
        WeiboCommentActivity_ comments = open(WeiboCommentActivity_.class, toComments);
        commentThroughTheScreens(comments, AddWeiboCommentActivity_.class, "说得对");
        assertEquals("说得对", client().weibocomments(toComments.getStringExtra("WbId")).execute().body().get(0).getCmcontent());
        pullUpKeepsOneOfEach(comments);

        // the post deleted by its author: a pull ends with the server's message
        TestSupport.login(poster);
        assertTrue(client().delweibo(toComments.getStringExtra("WbId")).execute().isSuccess());
        pullDown(list(comments.getWindow().getDecorView()));
        crouton(comments, "碎碎念不存在");
        assertFalse(refresh(list(comments.getWindow().getDecorView())).isRefreshing());
    }

    @Test
    public void communityListsEndTheirPullAndSayWhenTheNetworkFails() throws Exception {
        MainActivity_ main = community(0);
        for (Class<? extends Fragment> cls : Arrays.asList(DiaryFragment_.class, SupplyFragment_.class,
                PartyFragment_.class, WeiboFragment_.class)) {
            // Each of the four pages, pulled with the network off, shows the failure message and
            // stops refreshing.
            pullDownOffline(main, list(page(main, cls).getView()));
        }
        // HotFragment_ is added to a plain FragmentActivity built by open(), so its crouton is
        // recorded. commitNow makes the fragment's view exist at once.
        FragmentActivity host = open(FragmentActivity.class, null);
        HotFragment_ hot = new HotFragment_();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hot).commitNow();
        pullDownOffline(host, list(hot.getView()));
    }

    @Test
    public void hotListOpensTheDetailOfItsKind() throws Exception {
        TestSupport.login(TestSupport.register("hot", 1));
        String title = "热门" + System.nanoTime();
        addDiary(title, "热门日记");

        // Built without open(), since no crouton is awaited here.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HotFragment_ hot = new HotFragment_();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hot).commitNow();
        ListView list = list(hot.getView());
        clickRow(list, rowWith(list, title));
        // The hot row of a diary opens the diary detail, and the id it carries names the diary
        // just posted.
        String id = next(host, DiaryDetailActivity_.class).getStringExtra("DiaryID");
        assertEquals(title, client().diary(id).execute().body().getTitle());
    }

    // helpers, also used by CommunityPostTest

    static CommunityClient client() {
        return ServiceGenerator.createService(CommunityClient.class);
    }

    /** The main screen on the community tab, showing the given page. */
    static MainActivity_ community(int page) throws Exception {
        // Texts on the main screen are recorded from the start, so croutons on it can be awaited.
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        record(main);
        // The community tab is the second tab, and the wait holds until a WeiboFragment_ with a
        // view is found.
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        TestSupport.waitUntil(() -> page(main, WeiboFragment_.class) != null);
        View tabs = page(main, CommunityFragment_.class).getView().findViewById(R.id.tabs);
        // The tab strip is the first child of the tabs view. It must hold all four page tabs
        // before one is clicked: index 0 diary, 1 supply, 2 party, 3 short posts.
        final ViewGroup strip = (ViewGroup) ((ViewGroup) tabs).getChildAt(0);
        TestSupport.waitUntil(() -> strip.getChildCount() == 4);
        strip.getChildAt(page).performClick();
        // Idling the main looper lets the page change settle before the caller reads the page.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The shown fragment of that class, also among the pages that a tab's fragment holds. */
    static <T extends Fragment> T page(FragmentActivity activity, Class<T> cls) {
        return page(activity.getSupportFragmentManager().getFragments(), cls);
    }

    /**
     * Searches depth first. The first instance of the class that has a view is returned; otherwise
     * each fragment's children are searched. The result is null when nothing matches, so the
     * method can be polled.
     */
    private static <T extends Fragment> T page(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f) && f.getView() != null) {
                return cls.cast(f);
            }
            // Only added fragments have their children searched, since a child fragment manager
            // belongs to an attached fragment.
            T inner = f.isAdded() ? page(f.getChildFragmentManager().getFragments(), cls) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static View bar(AppCompatActivity activity) {
        // The bar's buttons and title live in the custom view of the support action bar.
        return activity.getSupportActionBar().getCustomView();
    }

    static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** Pulls the list down once its current load is done. */
    static void pullDown(ListView list) throws Exception {
        // Waiting first makes the pull start a new load instead of landing on one still running.
        TestSupport.waitUntil(() -> !refresh(list).isRefreshing());
        refresh(list).setRefreshing();
    }

    static PullToRefreshListView refresh(ListView list) {
        // The ListView sits in a wrapper frame inside the PullToRefreshListView, hence two steps
        // up.
        return (PullToRefreshListView) list.getParent().getParent();
    }

    /** Pulls the list down with no network: the pull ends and the screen says why. */
    static void pullDownOffline(Activity activity, ListView list) throws Exception {
        // The crouton is awaited inside the offline block, and the final check runs after the
        // network is back.
        try (AutoCloseable offline = TestSupport.offline()) {
            pullDown(list);
            crouton(activity, "抱歉，网络连接失败，请重试");
        }
        assertFalse(refresh(list).isRefreshing());
    }

    /** The comments come in one list: a pull-up at its end shows each of them once. */
    static void pullUpKeepsOneOfEach(Activity comments) throws Exception {
        ListView list = list(comments.getWindow().getDecorView());
        // The count after the pull-up must equal the count before, so loading past the end adds no
        // copies.
        int count = list.getCount();
        NearTest.pullUp(refresh(list), list);
        // The pull-up must start a refresh.
        assertTrue(refresh(list).isRefreshing());
        TestSupport.waitUntil(() -> !refresh(list).isRefreshing());
        assertEquals(count, list.getCount());
    }

    /** Waits for a row that shows the text; returns its position. */
    static int rowWith(final ListView list, final String text) throws Exception {
        // The array carries the found position out of the lambda. Header and footer rows are
        // skipped, and the first matching row wins.
        final int[] found = {-1};
        TestSupport.waitUntil(() -> {
            for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
                if (shows(row(list, i), text)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static View row(ListView list, int position) {
        // The row is built fresh from the adapter, so rows off screen can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(ListView list, int position) {
        // The adapter's item id is passed, so the list's click listener gets the same arguments a
        // real tap would give.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    static boolean shows(View view, String text) {
        // Collects every TextView text in the tree, including buttons and edit fields, and needs
        // an exact match.
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        return texts.contains(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static View waitText(final Activity activity, final int id, final String text) throws Exception {
        // Returns the view once it shows the text, so callers can check further state such as
        // isEnabled.
        TestSupport.waitUntil(() -> text.equals(text(activity, id)));
        return activity.findViewById(id);
    }

    /**
     * Texts recorded per activity. The weak keys let an entry go once its activity is referenced
     * nowhere else.
     */
    private static final Map<Activity, List<String>> SHOWN = new WeakHashMap<>();

    /**
     * Builds the activity and notes the texts put into its content, where Crouton adds its message:
     * Robolectric's frames move the clock on while views animate, so a Crouton may come and go
     * within one idle.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Recording starts right after create, before start and resume, so croutons shown during
        // those steps are caught too.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        record(controller.get());
        // Runs the remaining lifecycle steps up to a resumed, visible top activity.
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /** Notes from now on the texts put into the activity's content; returns them. */
    static List<String> record(Activity activity) {
        // A second call for the same activity replaces its list and its listener, so texts noted
        // earlier are dropped.
        final List<String> shown = new ArrayList<>();
        SHOWN.put(activity, shown);
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Notes the texts of the added view and all its descendants at the moment
                        // it is added. Text set on them later is not seen.
                        texts(child, shown);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        return shown;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test is part of the loop condition, so a view that is not a group stops
        // after its own text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Waits for the Crouton with this text on an activity built by open(), then clears it so the next can show. */
    static void crouton(Activity activity, String message) throws Exception {
        final List<String> shown = SHOWN.get(activity);
        // remove() returns true once an equal text is present and takes out one copy, so the same
        // message shown twice must be awaited twice. The activity must have been recorded, or
        // there is no list to read.
        TestSupport.waitUntil(() -> shown.remove(message));
        // Clearing the activity's croutons lets the next message show without waiting out this
        // one.
        Crouton.clearCroutonsForActivity(activity);
    }

    static Intent next(Activity activity, Class<?> cls) {
        // Takes the oldest started intent not yet taken, checks its target class and returns it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no screen was opened for a result", started);
        // A screen started for a result is also listed among the started screens. Taking it here
        // keeps a later next() from seeing it again.
        shadowOf(activity).getNextStartedActivity();
        return started;
    }

    /** 发布评论 asks for a login, then opens the add screen; the posted comment shows after the list reloads. */
    static void commentThroughTheScreens(AppCompatActivity comments, Class<? extends Activity> addScreen, String text)
            throws Exception {
        TextView post = (TextView) bar(comments).findViewById(R.id.txtRight);
        assertEquals("发布评论", post.getText().toString());
        // Logged out, the tap opens the login screen rather than the add screen.
        post.performClick();
        next(comments, LoginActivity_.class);

        // A new member logs in, and the same tap now opens the add screen for a result.
        TestSupport.login(TestSupport.register("reader", 2));
        post.performClick();
        ShadowActivity.IntentForResult request = nextForResult(comments);
        assertEquals(addScreen.getName(), request.intent.getComponent().getClassName());
        final Activity add = open(addScreen, request.intent);
        setText(add, R.id.etContent, text);
        add.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitUntil(add::isFinishing);
        // The add screen's result is handed back as the system would, and the comments list must
        // then show the new comment.
        shadowOf(comments).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        rowWith(list(comments.getWindow().getDecorView()), text);
    }

    private static String status(View partyRow) {
        return ((TextView) partyRow.findViewById(R.id.btnStatus)).getText().toString();
    }

    private static void join(PartyDetailActivity_ detail, String phone, String qq) {
        // The status button opens the sign-up dialog fragment. Idling runs its transaction before
        // the fragment is looked up by tag.
        detail.findViewById(R.id.btnStatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment join = detail.getSupportFragmentManager().findFragmentByTag("JoinParty");
        AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) join).getDialog();
        ((EditText) dialog.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.etQQ)).setText(qq);
        // The positive button submits, and idling again lets its handling run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static void addDiary(String title, String content) throws Exception {
        // Posts as whoever is logged in, so callers log in first. The request must succeed.
        AddDiaryParameter diary = new AddDiaryParameter();
        diary.setTitle(title);
        diary.setContent(content);
        assertTrue(client().adddiary(diary).execute().isSuccess());
    }

    private static AddWeiboParameter.WeiboPhoto photo(String url) {
        // WeiboPhoto is an inner class, so it has to be created from an AddWeiboParameter
        // instance.
        AddWeiboParameter.WeiboPhoto photo = new AddWeiboParameter().new WeiboPhoto();
        photo.setUrl(url);
        return photo;
    }
}
