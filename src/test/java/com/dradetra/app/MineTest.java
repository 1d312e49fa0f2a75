/*
 * Drives the mine tab and the screens it opens. Data is seeded through Retrofit clients from
 * ServiceGenerator, and the screens are then opened under Robolectric and polled until the
 * expected text appears. Most tests create users and content through users(), members() and
 * community() and run each call synchronously with ok or error. They then build MainActivity_,
 * switch to tab 3 with mine() and follow a row with openRow, which checks the started intent and
 * builds the target screen from it. find, row and clickItem locate views by their visible text, so
 * every assertion depends on the exact strings shown. Profile fields go through choose, which runs
 * a Picker on the request intent and feeds the picker's result back to the editor.
 */
package com.dradetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.dradetra.app.API.*;
import com.dradetra.app.API.Paramter.*;
import com.dradetra.app.Activity.*;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.Model.UserProfileModel;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import retrofit2.Call;
import retrofit2.Response;

/** The mine tab, its lists, the profile editor and the avatar upload. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Avatar payload for uploadprofile; after it is uploaded, the server is expected to serve the
     * stored file as image/png.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Cancels any pending crouton so that a message left by an earlier test cannot satisfy a
        // later shows check.
        Crouton.cancelAllCroutons();
    }

    /** The visible TextView under root showing this text, or null. */
    static TextView find(View root, String text) {
        // A view matches only if it is a TextView, is shown and has exactly this text. isShown
        // also requires every ancestor to be visible, so text inside hidden containers never
        // matches.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        // The ViewGroup check sits in the loop condition, so a plain View runs no iterations and
        // falls through to null; the first match in depth-first child order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View bar(Activity activity) {
        return ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getCustomView();
    }

    /** The list row showing this text. */
    static View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs parents until the parent is an AdapterView, so the returned view is the whole
        // list row. The text must be shown inside a list, or the climb fails with an exception.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static Intent clickItem(Activity activity, String text) {
        View row = row(activity, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // Passes the row's adapter position so the list's item click listener gets the position a
        // real tap would give. The returned intent is null if the click starts no screen.
        list.performItemClick(row, list.getPositionForView(row), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void openTab(MainActivity_ main, int index) {
        View tab = main.getTabHost().getTabWidget().getChildTabViewAt(index);
        MainActivityTest.tap(tab);
        // A tap alone may leave the tab unchanged. When logged in, performClick is added so the
        // tab ends up selected; when logged out, only the tap runs, so the login redirect stays
        // observable.
        if (main.getTabHost().getCurrentTab() != index && AppConfig.isLogin()) {
            tab.performClick();
        }
        // Idles the main looper so work posted by the tab switch runs before the caller inspects
        // the page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static View minePage(MainActivity_ main) {
        // The mine fragment is found by its tag, the title of tab 3; it exists only after tab 3
        // has been shown.
        return main.getSupportFragmentManager().findFragmentByTag("我的").getView();
    }

    /** Opens the screen a row of the mine page starts. */
    static <T extends Activity> T openRow(MainActivity_ main, int id, Class<T> screen) {
        // Clicks the row on the mine page and asserts that the started intent targets the expected
        // screen. It then builds that screen from the same intent, so the screen receives its
        // extras.
        minePage(main).findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static <T> T ok(Call<T> call) throws Exception {
        // Runs the call synchronously on the test thread; if the call fails, the assertion message
        // carries the HTTP code.
        Response<T> response = call.execute();
        assertTrue("HTTP " + response.code(), response.isSuccess());
        return response.body();
    }

    static String error(Call<?> call) throws Exception {
        Response<?> response = call.execute();
        assertFalse(response.isSuccess());
        // Expects a failure and returns the message that APIErrorUtil parses from the error
        // response; tests compare it with the server's text.
        return APIErrorUtil.parseError(response).getMessage();
    }

    static UserClient users() {
        return ServiceGenerator.createService(UserClient.class);
    }

    static MemberClient members() {
        return ServiceGenerator.createService(MemberClient.class);
    }

    static CommunityClient community() {
        return ServiceGenerator.createService(CommunityClient.class);
    }

    static ProfileParameter png(String base64) {
        ProfileParameter parameter = new ProfileParameter();
        parameter.setProfile(base64);
        return parameter;
    }

    /**
     * Builds the main activity and switches to tab 3. When logged out the switch does not happen,
     * and the login screen is started instead.
     */
    static MainActivity_ mine() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        openTab(main, 3);
        return main;
    }

    @Test
    public void minePageShowsTheUserOpensItsRowsAndLogsOut() throws Exception {
        // Registers and logs in one user, uploads an avatar and stores the avatar URL read back
        // from userintro in AppConfig before the activity is built.
        LoginModel me = TestSupport.login(TestSupport.register("mine", 2));
        ok(users().uploadprofile(png(PNG)));
        AppConfig.sharedInstance().setUserAvatar(ok(users().userintro(me.getUserid())).getAvatar());
        EditProfileParameter profile = new EditProfileParameter();
        // These location ids and the monologue are what the txtProfile text asserted below must
        // reflect.
        profile.setProvinceid(1);
        profile.setCityid(101);
        profile.setMonolog("爱笑");
        ok(users().edituserinfo(profile));

        MainActivity_ main = mine();
        final View page = minePage(main);
        assertEquals(me.getUsername(), text(page, R.id.txtUserName));
        assertEquals("ID: " + me.getUserid(), text(page, R.id.txtUserId));
        // Polls because the profile line is filled in after a network load; it joins location and
        // monologue with a newline.
        TestSupport.waitUntil(() -> text(page, R.id.txtProfile).equals("所在地：北京市 东城区\n内心独白：爱笑"));
        // Picasso's drawable once the avatar came from the server
        TestSupport.waitUntil(() -> ((ImageView) page.findViewById(R.id.imgProfile)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // the list rows are opened in the tests below
        assertEquals("关于我们", text(bar(openRow(main, R.id.txtAbout, WebViewActivity_.class)), R.id.txtTitle));

        // a login broadcast redraws the page
        LoginModel other = TestSupport.login(TestSupport.register("other", 1));
        // Logs a second user in, then sends the receiver broadcast; the wait on the user name
        // checks that the page picks up the new login.
        main.sendBroadcast(new Intent(MainActivity.ACTION_INTENT_RECEIVER));
        TestSupport.waitUntil(() -> text(page, R.id.txtUserName).equals(other.getUsername()));

        // Logout completes asynchronously, so the test polls isLogin and then expects the main
        // activity back on tab 0.
        page.findViewById(R.id.txtLogout).performClick();
        TestSupport.waitUntil(() -> !AppConfig.isLogin());
        assertEquals(0, main.getTabHost().getCurrentTab());
        // Restores the logged-out user's token to check that the server ended that session too: an
        // authenticated call gets the login-required message.
        AppConfig.sharedInstance().setAccessToken(other.getAccessToken());
        assertEquals("请先登录", error(users().edituserinfo(new EditProfileParameter())));
        // Clears the login so the loop below runs logged out; tabs 2 and 3 must each start the
        // login screen.
        AppConfig.sharedInstance().clearLogin();
        for (int tab : new int[]{2, 3}) {
            openTab(main, tab);
            assertEquals(LoginActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void myPostsListOpenAndDelete() throws Exception {
        LoginModel me = TestSupport.login(TestSupport.register("poster", 1));
        // Each title carries the user id so that the text search matches only this user's post.
        String diary = "日记" + me.getUserid();
        String supply = "供求" + me.getUserid();
        String weibo = "碎碎念" + me.getUserid();
        // One diary, one supply and one weibo are created through the API before any screen opens.
        AddDiaryParameter addDiary = new AddDiaryParameter();
        addDiary.setTitle(diary);
        addDiary.setContent("今天天气很好");
        ok(community().adddiary(addDiary));
        AddSupplyParameter addSupply = new AddSupplyParameter();
        addSupply.setCatid(1);
        addSupply.setProvinceid(1);
        addSupply.setCityid(101);
        addSupply.setTitle(supply);
        addSupply.setContent("出一辆自行车");
        addSupply.setContact("王先生");
        addSupply.setMobile("13800000000");
        ok(community().addSupply(addSupply));
        AddWeiboParameter addWeibo = new AddWeiboParameter();
        addWeibo.setContent(weibo);
        ok(community().addweibo(addWeibo));

        MainActivity_ main = mine();
        // The diary and supply rows both open MyArticleActivity_. Each list must hold only its own
        // kind, which the assertFalse on the other title checks.
        final MyArticleActivity_ diaries = openRow(main, R.id.txtMyDiary, MyArticleActivity_.class);
        // The screen receives the logged-in user's id in its UserID extra.
        assertEquals(me.getUserid(), diaries.getIntent().getStringExtra("UserID"));
        TestSupport.waitUntil(() -> shows(diaries, diary));
        assertFalse(shows(diaries, supply));
        // The intent that clickItem returns is used directly to build the detail screen.
        final Activity diaryPage = Robolectric.buildActivity(DiaryDetailActivity_.class, clickItem(diaries, diary)).setup().get();
        TestSupport.waitUntil(() -> shows(diaryPage, diary));

        final MyArticleActivity_ supplies = openRow(main, R.id.txtMySupply, MyArticleActivity_.class);
        TestSupport.waitUntil(() -> shows(supplies, supply));
        assertFalse(shows(supplies, diary));
        final Activity supplyPage = Robolectric.buildActivity(SupplyDetailActivity_.class, clickItem(supplies, supply)).setup().get();
        TestSupport.waitUntil(() -> shows(supplyPage, supply));

        final MyWeiboActivity_ weibos = openRow(main, R.id.txtMyWeibo, MyWeiboActivity_.class);
        TestSupport.waitUntil(() -> shows(weibos, weibo));
        // Deletes through the row's own delete button, not an item click.
        row(weibos, weibo).findViewById(R.id.btnDelete).performClick();
        // the list is reloaded from the server
        TestSupport.waitUntil(() -> shows(weibos, "删除成功") && !shows(weibos, weibo));

        // with no network a pull ends and says why
        Crouton.cancelAllCroutons();
        // Each list activity is passed to CommunityTest.record before the offline pull is run on
        // its list view.
        for (Activity list : new Activity[]{weibos, diaries}) {
            CommunityTest.record(list);
            CommunityTest.pullDownOffline(list, CommunityTest.list(list.getWindow().getDecorView()));
        }
    }

    @Test
    public void userListsShowRelationsAndUndoThem() throws Exception {
        // Four users are registered. fan follows, likes and fetches the details of me, so fan is
        // expected in the fans, visitors and liked lists. me then follows idol and blacklists
        // pest.
        LoginModel fan = TestSupport.register("fan", 1);
        LoginModel idol = TestSupport.register("idol", 2);
        LoginModel pest = TestSupport.register("pest", 3);
        LoginModel me = TestSupport.register("me", 2);
        TestSupport.login(fan);
        ok(members().follow(me.getUserid()));
        ok(members().zan(me.getUserid()));
        ok(members().memberDetail(me.getUserid()));
        TestSupport.login(me);
        ok(members().follow(idol.getUserid()));
        ok(members().blackuser(pest.getUserid()));

        MainActivity_ main = mine();
        // Parallel arrays hold one entry per mine row: the row id, the list title, the user it
        // must show and the undo message. A null message means the row is opened rather than
        // undone.
        int[] rows = {R.id.txtFans, R.id.txtVisitors, R.id.txtZans, R.id.txtFollowing, R.id.txtBlacklist};
        String[] titles = {"我的粉丝", "我的来访", "我的喜赞", "我的关注", "黑名单"};
        LoginModel[] shown = {fan, fan, fan, idol, pest};
        String[] undone = {null, null, null, "取消关注成功", "移除成功"};
        for (int i = 0; i < rows.length; i++) {
            final UserListActivity_ list = openRow(main, rows[i], UserListActivity_.class);
            final String name = shown[i].getUsername();
            final String message = undone[i];
            assertEquals(titles[i], text(bar(list), R.id.txtTitle));
            TestSupport.waitUntil(() -> shows(list, name));
            // In the first three lists, clicking a row opens the member page with the user's id
            // and name as extras.
            if (message == null) {
                Intent page = clickItem(list, name);
                assertEquals(MemberDetailActivity_.class.getName(), page.getComponent().getClassName());
                assertEquals(shown[i].getUserid(), page.getStringExtra("UserId"));
                assertEquals(name, page.getStringExtra("UserName"));
            } else {
                // The following and blacklist rows are undone with the delete button. The row must
                // vanish and the message appear, and the crouton is cleared so it cannot satisfy
                // the next pass.
                row(list, name).findViewById(R.id.btnDelete).performClick();
                TestSupport.waitUntil(() -> shows(list, message) && !shows(list, name));
                Crouton.cancelAllCroutons();
            }
        }

        // a session ended elsewhere: the blacklist's load ends with the server's message
        ok(users().logout());
        // The logout above ended the session on the server only, so the blacklist still opens, but
        // its load is refused.
        final UserListActivity_ blacklist = openRow(main, R.id.txtBlacklist, UserListActivity_.class);
        CommunityTest.record(blacklist);
        CommunityTest.crouton(blacklist, "请先登录");
        // After the refused load, the list's refresh indicator must be off.
        assertFalse(CommunityTest.refresh(CommunityTest.list(blacklist.getWindow().getDecorView())).isRefreshing());
    }

    // ---- the profile editor: each picker screen runs, and its answer is handed back

    interface Picker {
        /**
         * Runs a picker screen for the request intent and returns it once answered, so choose can
         * read its result.
         */
        Activity answer(Intent request) throws Exception;
    }

    /**
     * Clicks the field and takes the request that was started for a result, then lets the picker
     * answer it. It requires the picker to be finishing and hands the picker's result code and
     * intent back to the editor. Returns the request so callers can check its extras.
     */
    static Intent choose(Activity edit, int field, Picker picker) throws Exception {
        edit.findViewById(field).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity answered = picker.answer(request);
        assertTrue(answered.isFinishing());
        shadowOf(edit).receiveResult(request, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
        return request;
    }

    /**
     * Clicks every row whose text equals choice, taking each row view from the adapter because the
     * list may not have laid it out. With no match nothing is clicked.
     */
    static Picker single(final String choice) {
        return request -> {
            SingleSelectActivity_ picker = Robolectric.buildActivity(SingleSelectActivity_.class, request).setup().get();
            final ListView list = (ListView) picker.findViewById(R.id.lvSignle);
            TestSupport.waitUntil(() -> list.getCount() > 0);
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (choice.equals(text(row, R.id.txtContent))) {
                    list.performItemClick(row, i, 0);
                }
            }
            return picker;
        };
    }

    /**
     * Waits until the adapter has items and every item has a child view, so row() can find any
     * item by its text.
     */
    static MultiSelectActivity_ openMulti(Intent request) throws Exception {
        MultiSelectActivity_ picker = Robolectric.buildActivity(MultiSelectActivity_.class, request).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.lvMulti);
        TestSupport.waitUntil(() -> list.getCount() > 0 && list.getChildCount() == list.getCount());
        return picker;
    }

    /**
     * Ticks each choice through its checkbox, in order; each choice must be shown, or row() fails.
     */
    static void tick(Activity picker, String... choices) {
        for (String choice : choices) {
            row(picker, choice).findViewById(R.id.cbSelect).performClick();
        }
    }

    /**
     * Ticks the choices, then confirms with the action bar's right button.
     */
    static Picker multi(final String... choices) {
        return request -> {
            MultiSelectActivity_ picker = openMulti(request);
            tick(picker, choices);
            bar(picker).findViewById(R.id.txtRight).performClick();
            return picker;
        };
    }

    /**
     * Types the text into the editor and presses done.
     */
    static Picker monolog(final String text) {
        return request -> {
            EditViewActivity_ editor = Robolectric.buildActivity(EditViewActivity_.class, request).setup().get();
            ((EditText) editor.findViewById(R.id.etContent)).setText(text);
            editor.findViewById(R.id.txtDone).performClick();
            return editor;
        };
    }

    /**
     * The editor counts as loaded only once its group field shows loveSort, the expected current
     * value, for example "T" for the user in editedProfileIsSavedAndShown.
     */
    static EditProfileActivity_ openEditor(Intent request, final String loveSort) throws Exception {
        final EditProfileActivity_ edit = Robolectric.buildActivity(EditProfileActivity_.class, request).setup().get();
        TestSupport.waitUntil(() -> text(edit.findViewById(android.R.id.content), R.id.txtGroup).equals(loveSort));
        return edit;
    }

    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        LoginModel me = TestSupport.login(TestSupport.register("edit", 1));
        MainActivity_ main = mine();
        // The action bar's right button starts the editor for a result with request code 10000;
        // its intent is reused below.
        bar(main).findViewById(R.id.txtRight).performClick();
        IntentForResult toEdit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10000, toEdit.requestCode);
        final EditProfileActivity_ edit = openEditor(toEdit.intent, "T");
        // Pressing done with no edits must show the no-change message.
        edit.findViewById(R.id.txtDone).performClick();
        TestSupport.waitUntil(() -> shows(edit, edit.getString(R.string.message_nochange)));

        choose(edit, R.id.txtGroup, single("H"));
        choose(edit, R.id.txtHeight, single("172"));
        choose(edit, R.id.txtWeight, single("60"));
        choose(edit, R.id.txtProvince, single("广东省"));
        choose(edit, R.id.txtCity, single("深圳市"));
        Intent education = choose(edit, R.id.txtEducation, single("本科"));
        // The education request must carry Type 1 and Parameter 5, compared as one "1/5" string so
        // a failure shows both values.
        assertEquals(1 + "/" + 5, education.getIntExtra("Type", 0) + "/" + education.getIntExtra("Parameter", 0));
        choose(edit, R.id.txtFaith, single("佛教"));
        choose(edit, R.id.txtLunar, single("马"));
        choose(edit, R.id.txtLanguage, multi("普通话", "英语"));
        choose(edit, R.id.txtMonoLog, monolog("喜欢安静"));
        edit.findViewById(R.id.txtDone).performClick();
        // After a save the editor finishes, so the test polls isFinishing.
        TestSupport.waitUntil(edit::isFinishing);

        // the mine page reloads when the editor returns
        shadowOf(main).receiveResult(toEdit.intent, Activity.RESULT_CANCELED, null);
        // Even a cancelled result makes the mine page reload, and the page must show the new
        // location and monologue.
        TestSupport.waitUntil(() -> text(minePage(main), R.id.txtProfile).equals("所在地：广东省 深圳市\n内心独白：喜欢安静"));

        Intent toMember = new Intent().putExtra("UserId", me.getUserid()).putExtra("UserName", me.getUsername());
        // A member page built straight from id and name extras must show the saved values; height
        // gains a cm suffix, and languages are joined with a comma.
        final View member = Robolectric.buildActivity(MemberDetailActivity_.class, toMember).setup().get().findViewById(android.R.id.content);
        TestSupport.waitUntil(() -> text(member, R.id.txtMonoLog).equals("喜欢安静"));
        int[] fields = {R.id.txtLoveSort, R.id.txtHeight, R.id.txtWeight, R.id.txtCity, R.id.txtEducation, R.id.txtFaith, R.id.txtLanguage};
        String[] shown = {"H", "172cm", "60", "广东省 深圳市", "本科", "佛教", "普通话,英语"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], text(member, fields[i]));
        }

        // editing again: what is set comes ticked, and what is not touched is kept
        EditProfileActivity_ again = openEditor(toEdit.intent, "H");
        // Reopening the editor must show the stored group and lunar values.
        assertEquals("马", text(again.findViewById(android.R.id.content), R.id.txtLunar));
        again.findViewById(R.id.txtLanguage).performClick();
        // The language picker must open with the saved choices ticked; the ticked names are
        // collected in row order, each followed by a comma.
        ListView languages = (ListView) openMulti(shadowOf(again).getNextStartedActivity()).findViewById(R.id.lvMulti);
        String ticked = "";
        for (int i = 0; i < languages.getChildCount(); i++) {
            View row = languages.getChildAt(i);
            ticked += ((CheckBox) row.findViewById(R.id.cbSelect)).isChecked() ? text(row, R.id.txtContent) + "," : "";
        }
        assertEquals("普通话,英语,", ticked);
        choose(again, R.id.txtMonoLog, monolog("换一段独白"));
        again.findViewById(R.id.txtDone).performClick();
        TestSupport.waitUntil(again::isFinishing);
        UserProfileModel saved = ok(users().userprofile(me.getUserid()));
        // Only the monologue changes; faith and languages keep their earlier values, and the
        // stored language value is expected to be "1,3".
        assertEquals("换一段独白 佛教 1,3", saved.getMonolog() + " " + saved.getFaith() + " " + saved.getLanguageValue());
    }

    @Test
    public void uploadprofileStoresTheNewAvatar() throws Exception {
        LoginModel me = TestSupport.login(TestSupport.register("avatar", 1));
        ok(users().uploadprofile(png(PNG)));
        String avatar = ok(users().userintro(me.getUserid())).getAvatar();
        // The avatar URL must lie under the base URL's files/ path and match the URL from member
        // detail, and it must be served as image/png.
        assertTrue(avatar, avatar.startsWith(ServiceGenerator.getBaseUrl() + "files/"));
        assertEquals(avatar, ok(members().memberDetail(me.getUserid())).getAvatar());
        assertEquals("image/png", new java.net.URL(avatar).openConnection().getContentType());
    }

    // ---- faults

    @Test
    public void pickersRefuseWhatTheRulesForbid() throws Exception {
        LoginModel me = TestSupport.login(TestSupport.register("strict", 2));
        // Opens the editor with only a UserId extra, not through the mine page.
        final EditProfileActivity_ edit = openEditor(new Intent().putExtra("UserId", me.getUserid()), "P");

        // Picking a city before a province must show a message and start no picker.
        edit.findViewById(R.id.txtCity).performClick();
        TestSupport.waitUntil(() -> shows(edit, edit.getString(R.string.message_select_province)));
        assertNull(shadowOf(edit).getNextStartedActivity());

        edit.findViewById(R.id.txtLanguage).performClick();
        final MultiSelectActivity_ picker = openMulti(shadowOf(edit).getNextStartedActivity());
        // Confirming with nothing ticked shows the at-least-one message. Ticking six languages
        // then exceeds the maximum, and the picker must stay open.
        bar(picker).findViewById(R.id.txtRight).performClick();
        TestSupport.waitUntil(() -> shows(picker, picker.getString(R.string.message_select_atleast_one)));
        Crouton.cancelAllCroutons();
        tick(picker, "普通话", "粤语", "英语", "日语", "韩语", "法语");
        bar(picker).findViewById(R.id.txtRight).performClick();
        TestSupport.waitUntil(() -> shows(picker, picker.getString(R.string.message_select_max_count)));
        assertFalse(picker.isFinishing());
        Crouton.cancelAllCroutons();

        // a picker left through its back icon is no change
        choose(edit, R.id.txtEducation, request -> {
            // The back icon finishes the picker without a pick; choose still feeds its result
            // back, and done must then report no change.
            SingleSelectActivity_ back = Robolectric.buildActivity(SingleSelectActivity_.class, request).setup().get();
            bar(back).findViewById(R.id.imgLeft).performClick();
            return back;
        });
        edit.findViewById(R.id.txtDone).performClick();
        TestSupport.waitUntil(() -> shows(edit, edit.getString(R.string.message_nochange)));
        assertFalse(edit.isFinishing());

        // a profile that did not load: its fields and the pickers' answers change nothing
        final EditProfileActivity_ lost = Robolectric.buildActivity(EditProfileActivity_.class,
                new Intent().putExtra("UserId", "0")).setup().get();
        TestSupport.waitUntil(() -> shows(lost, "获取用户信息失败"));
        Crouton.cancelAllCroutons();
        // The loop body is empty: each call removes one recorded intent until none is left, so the
        // null check below sees only intents the clicks start.
        while (shadowOf(lost).getNextStartedActivity() != null) {
            // the screens started before
        }
        // With no loaded profile, these three fields start no picker. The height picker still
        // runs, but its answer must not count as a change.
        for (int field : new int[]{R.id.txtMonoLog, R.id.txtCity, R.id.txtLanguage}) {
            lost.findViewById(field).performClick();
        }
        assertNull(shadowOf(lost).getNextStartedActivity());
        choose(lost, R.id.txtHeight, single("172"));
        lost.findViewById(R.id.txtDone).performClick();
        TestSupport.waitUntil(() -> shows(lost, lost.getString(R.string.message_nochange)));
    }

    @Test
    public void refusalsShowTheServerMessage() throws Exception {
        LoginModel idol = TestSupport.register("star", 2);
        TestSupport.login(TestSupport.register("fickle", 1));
        ok(members().follow(idol.getUserid()));
        final UserListActivity_ following = openRow(mine(), R.id.txtFollowing, UserListActivity_.class);
        TestSupport.waitUntil(() -> shows(following, idol.getUsername()));
        // unfollowed elsewhere meanwhile
        ok(members().unfollow(idol.getUserid()));
        // The list still shows idol, so delete sends a second unfollow, and the server's refusal
        // text must appear as is.
        row(following, idol.getUsername()).findViewById(R.id.btnDelete).performClick();
        TestSupport.waitUntil(() -> shows(following, "您还没有关注该用户"));

        // A payload of "a" is refused with a format error; after the login is cleared, a valid
        // upload is refused with the login-required message.
        assertEquals("头像格式错误", error(users().uploadprofile(png("a"))));
        AppConfig.sharedInstance().clearLogin();
        assertEquals("请先登录", error(users().uploadprofile(png(PNG))));
    }
}
