/*
 * Robolectric tests for login, the three-step registration, the lost-password flow and the terms
 * and about pages. Each test opens real activities through open(), which records their controllers
 * in opened so that tearDown can destroy whatever is still alive. The tests type into fields,
 * click views and then poll through TestSupport.waitUntil for a Crouton text or a started Intent.
 * Server state is checked through ServiceGenerator calls, and SMS codes are read from log lines
 * tagged SMSSDK. waitForMessage clears each Crouton after it is seen, which the next message check
 * in the same test relies on.
 */
package com.dradetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dradetra.app.API.Paramter.LoginParameter;
import com.dradetra.app.API.Paramter.RegisterParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Activity.EditProfileActivity_;
import com.dradetra.app.Activity.FindPasswordSuccessActivity_;
import com.dradetra.app.Activity.ForgetPasswordStepOneActivity_;
import com.dradetra.app.Activity.ForgetPasswordStepTwoActivity_;
import com.dradetra.app.Activity.LoginActivity_;
import com.dradetra.app.Activity.RegisterStepOneActivity_;
import com.dradetra.app.Activity.RegisterStepThreeActivity_;
import com.dradetra.app.Activity.RegisterStepTwoActivity_;
import com.dradetra.app.Activity.RegisterSuccessActivity_;
import com.dradetra.app.Activity.WebViewActivity_;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.Model.UserProfileModel;
import com.dradetra.app.Utils.Md5;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs under Robolectric so that Android classes, shadows and the main looper work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** Every screen a test opened; closed at the end as when the user leaves the app. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * close skips controllers that are already destroyed, so screens a test left through back()
     * are not torn down a second time. Cancelling Croutons empties the message queue before the
     * next test starts.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            close(controller);
        }
        Crouton.cancelAllCroutons();
    }

    // ------------------------------------------------------------------ login

    @Test
    public void logsInWithNameAndPassword() throws Exception {
        LoginModel user = TestSupport.register("login", 2);
        LoginActivity_ login = open(LoginActivity_.class, null);

        type(login, R.id.etName, user.getUsername());
        type(login, R.id.etPassword, TestSupport.PASSWORD);
        click(login, R.id.btnLogin);
        // Login success is detected only by the screen finishing, and the config checks below run
        // after it.
        TestSupport.waitUntil(() -> login.isFinishing());

        AppConfig config = AppConfig.sharedInstance();
        assertTrue(AppConfig.isLogin());
        assertEquals(user.getUserid(), config.getUserId());
        assertEquals(user.getUsername(), config.getUserName());
        // The token stored by this login must differ from the one returned at registration, which
        // shows the login replaced it.
        assertNotEquals(user.getAccessToken(), config.getAccessToken());  // the token of this login
        assertTrue(sentLoginBroadcast());
    }

    @Test
    public void loginRefusesMissingFieldsAndAWrongPassword() throws Exception {
        LoginModel user = TestSupport.register("wrongpw", 1);
        LoginActivity_ login = open(LoginActivity_.class, null);

        // Refusals come in this order: no name, then no password, then a wrong password. Each
        // message must appear before the next field is filled.
        click(login, R.id.btnLogin);
        waitForMessage(login, "请输入用户名");
        type(login, R.id.etName, user.getUsername());
        click(login, R.id.btnLogin);
        waitForMessage(login, "请输入密码");
        type(login, R.id.etPassword, TestSupport.PASSWORD + "x");
        click(login, R.id.btnLogin);
        waitForMessage(login, "用户名或密码错误");

        assertFalse(login.isFinishing());
        assertFalse(AppConfig.isLogin());
        assertFalse(sentLoginBroadcast());

        // leaving while the login is under way takes its progress dialog along
        type(login, R.id.etPassword, TestSupport.PASSWORD);
        // The dialog seen before the click is kept so that a new dialog can be recognised by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        click(login, R.id.btnLogin);
        while (ShadowDialog.getLatestDialog() == before) {
            shadowOf(Looper.getMainLooper()).runOneTask();  // up to the dialog, not the answer
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // back() destroys the screen, and the progress dialog it opened must no longer be showing
        // afterwards.
        back(login);
        assertFalse(progress.isShowing());
    }

    // --------------------------------------------------------------- register

    @Test
    public void registersInThreeSteps() throws Exception {
        // For example, 13912345678 gives the nick 新人345678, taking the phone from index 5 on.
        String phone = TestSupport.newPhone();
        String nick = "新人" + phone.substring(5);
        RegisterStepOneActivity_ one = open(RegisterStepOneActivity_.class, null);
        ((Switch) one.findViewById(R.id.switchAgree)).setChecked(true);
        type(one, R.id.etPhone, phone);
        click(one, R.id.btnNext);
        // getNextStartedActivity removes the Intent it returns, so after 50 idle rounds a null
        // means the first click started step two exactly once.
        Intent toTwo = waitForStart(one);
        assertEquals(RegisterStepTwoActivity_.class.getName(), toTwo.getComponent().getClassName());
        assertEquals(phone, toTwo.getStringExtra("Mobile"));
        idle(50);
        assertNull("step two is opened once", shadowOf(one).getNextStartedActivity());

        RegisterStepTwoActivity_ two = open(RegisterStepTwoActivity_.class, toTwo);
        String code = smsCode(phone);
        type(two, R.id.etPassword, "newpass1");
        type(two, R.id.etNickName, nick);
        click(two, R.id.etBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March and the field must read 1990-03-10.
        picker.updateDate(1990, 2, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("1990-03-10", text(two, R.id.etBirthday));
        click(two, R.id.txtT);
        // Picks a code that surely differs from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        type(two, R.id.etValidNum, code.equals("000000") ? "111111" : "000000");
        // The wait keeps the register click outside UIUtil's 800 ms double-click window, which
        // would otherwise swallow the click.
        pastDoubleClickGuard();
        click(two, R.id.btnRegister);
        waitForMessage(two, "抱歉,验证码校验失败，请重试!");
        assertNull(shadowOf(two).getNextStartedActivity());
        type(two, R.id.etValidNum, code);
        pastDoubleClickGuard();
        click(two, R.id.btnRegister);
        Intent toThree = waitForStart(two);
        assertEquals(RegisterStepThreeActivity_.class.getName(), toThree.getComponent().getClassName());

        RegisterStepThreeActivity_ three = open(RegisterStepThreeActivity_.class, toThree);
        List<String> shown = CommunityTest.record(three);
        click(three, R.id.btnRegister);
        waitForMessage(three, "请先上传头像");
        // pick a photo from the gallery, which answers with the image's Uri
        click(three, R.id.llBackgroundUpload);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choose.getListView();
        // Item index 1 must be the gallery choice, and the click below passes that same position
        // along with a view built by the adapter.
        assertEquals("从相册选取", items.getAdapter().getItem(1));
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Intent gallery = shadowOf(three).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A cancelled pick is delivered first. The check at the end of this block makes sure it
        // did not show the image-failure message.
        shadowOf(three).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        File photo = new File(three.getCacheDir(), "photo.jpg");
        // The 64x48 JPEG written to the cache directory is handed back as a file Uri, the way a
        // gallery pick would be.
        writeImage(photo);
        shadowOf(three).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(three, R.id.btnRegister);
        Intent toSuccess = waitForStart(three);
        assertEquals(RegisterSuccessActivity_.class.getName(), toSuccess.getComponent().getClassName());
        assertFalse("a cancel is no failure", shown.contains("获取图片失败"));

        // logged in as the new user, with the data of the three steps on the server
        AppConfig config = AppConfig.sharedInstance();
        assertTrue(AppConfig.isLogin());
        assertEquals(nick, config.getUserName());
        assertTrue(sentLoginBroadcast());
        UserProfileModel profile = ServiceGenerator.createService(UserClient.class)
                .userprofile(config.getUserId()).execute().body();
        assertEquals(nick, profile.getUsername());
        assertEquals(1, profile.getLovesort());
        // 10 March falls within Pisces, 19 February to 20 March, so the birthday entered in step
        // two must come back as 双鱼座.
        assertEquals("双鱼座", profile.getAstro());
        byte[] avatar = fetch(config.getUserAvatar());
        // The uploaded file was a JPEG, yet the avatar fetched back must begin with the PNG
        // signature bytes.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(avatar, 4));
        // The phone number serves as the login name for the password set in step two.
        assertEquals(200, login(phone, "newpass1").code());

        RegisterSuccessActivity_ success = open(RegisterSuccessActivity_.class, toSuccess);
        click(success, R.id.btnEdit);
        Intent edit = shadowOf(success).getNextStartedActivity();
        assertEquals(EditProfileActivity_.class.getName(), edit.getComponent().getClassName());
        assertEquals(config.getUserId(), edit.getStringExtra("UserId"));
        click(success, R.id.btnSkip);
        Intent main = shadowOf(success).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // The Intent's flags are tested with a bit mask, because other flags may be set alongside
        // CLEAR_TOP.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void registerStepOneRefusesBadInput() throws Exception {
        LoginModel taken = TestSupport.register("taken", 3);
        RegisterStepOneActivity_ one = open(RegisterStepOneActivity_.class, null);
        Switch agree = (Switch) one.findViewById(R.id.switchAgree);

        type(one, R.id.etPhone, TestSupport.newPhone());
        click(one, R.id.btnNext);
        // A valid new phone is refused while the terms switch is still off.
        waitForMessage(one, "请先阅读并同意使用条款");
        agree.setChecked(true);
        // None of these inputs is 11 digits made of a 1, then a digit from 3 to 9, then nine more
        // digits: the first is empty, the second has ten digits, the third has 2 as its second
        // digit and the fourth contains dashes.
        for (String bad : new String[]{"", "1391234567", "12912345678", "139-1234-567"}) {
            type(one, R.id.etPhone, bad);
            click(one, R.id.btnNext);
            waitForMessage(one, "请输入正确的手机号码");
        }
        type(one, R.id.etPhone, taken.getMobile());
        click(one, R.id.btnNext);
        waitForMessage(one, "该手机号已注册");
        // A registered phone must neither lead on to step two nor get an SMS code.
        idle(50);
        assertNull(shadowOf(one).getNextStartedActivity());
        assertFalse(smsSentTo(taken.getMobile()));
        // Inside this block requests fail, as the network message shows. Closing the resource at
        // the end of the block lifts that for anything run later.
        try (AutoCloseable offline = TestSupport.offline()) {
            type(one, R.id.etPhone, TestSupport.newPhone());
            click(one, R.id.btnNext);
            waitForMessage(one, "抱歉，网络连接失败，请重试");
        }
    }

    @Test
    public void aStepCorrectedAfterBackLeadsOnAgain() throws Exception {
        // register step one: step two opened, back, a corrected phone, 下一步 again
        RegisterStepOneActivity_ one = open(RegisterStepOneActivity_.class, null);
        ((Switch) one.findViewById(R.id.switchAgree)).setChecked(true);
        type(one, R.id.etPhone, TestSupport.newPhone());
        click(one, R.id.btnNext);
        // The first Intent is thrown away. The screen must still react to a corrected phone and a
        // second click, and pass on the new phone.
        waitForStart(one);
        String phone = TestSupport.newPhone();
        type(one, R.id.etPhone, phone);
        click(one, R.id.btnNext);
        Intent toTwo = waitForStart(one);
        assertEquals(phone, toTwo.getStringExtra("Mobile"));

        // register step two: step three opened, back, another nick name, 下一步 again
        RegisterStepTwoActivity_ two = open(RegisterStepTwoActivity_.class, toTwo);
        type(two, R.id.etValidNum, smsCode(phone));
        type(two, R.id.etPassword, "newpass1");
        type(two, R.id.etNickName, "初名" + phone.substring(5));
        click(two, R.id.etBirthday);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        click(two, R.id.txtT);
        pastDoubleClickGuard();
        click(two, R.id.btnRegister);
        // The first Intent to step three is thrown away, so the second one must carry the changed
        // nick.
        waitForStart(two);
        type(two, R.id.etNickName, "改名" + phone.substring(5));
        pastDoubleClickGuard();
        click(two, R.id.btnRegister);
        RegisterParameter corrected = (RegisterParameter) waitForStart(two).getSerializableExtra("Parameter");
        assertEquals("改名" + phone.substring(5), corrected.getNickName());

        // lost password: step one asked twice, then a second password on step two
        LoginModel user = TestSupport.register("again", 2);
        ForgetPasswordStepOneActivity_ forget = open(ForgetPasswordStepOneActivity_.class, null);
        type(forget, R.id.etPhone, user.getMobile());
        click(forget, R.id.btnNext);
        // The second click, made without retyping, must start step two again, and its Intent is
        // the one that gets opened.
        waitForStart(forget);
        click(forget, R.id.btnNext);
        ForgetPasswordStepTwoActivity_ reset = open(ForgetPasswordStepTwoActivity_.class, waitForStart(forget));
        type(reset, R.id.etValidNum, smsCode(user.getMobile()));
        type(reset, R.id.etPassword, "renewed1");
        pastDoubleClickGuard();
        click(reset, R.id.btnRegister);
        // Only the second submission is checked by login, with renewed2, so the later password
        // must be the one that wins.
        waitForStart(reset);
        type(reset, R.id.etPassword, "renewed2");
        pastDoubleClickGuard();
        click(reset, R.id.btnRegister);
        assertEquals(FindPasswordSuccessActivity_.class.getName(), waitForStart(reset).getComponent().getClassName());
        assertEquals(200, login(user.getMobile(), "renewed2").code());

        // screens left while their countdown runs take their timer along
        back(two);
        back(reset);
        // Both labels must still end in s重新获取 after 61 s of looper time, so no timer tick after
        // destruction replaced that text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(text(two, R.id.btnValidNum).endsWith("s重新获取"));
        assertTrue(text(reset, R.id.btnValidNum).endsWith("s重新获取"));
    }

    // ---------------------------------------------------------- lost password

    @Test
    public void findsALostPassword() throws Exception {
        LoginModel user = TestSupport.register("forget", 2);
        ForgetPasswordStepTwoActivity_ two = forgetStepTwo(user.getMobile());
        type(two, R.id.etValidNum, smsCode(user.getMobile()));
        type(two, R.id.etPassword, "renewed9");
        click(two, R.id.btnRegister);
        Intent done = waitForStart(two);
        assertEquals(FindPasswordSuccessActivity_.class.getName(), done.getComponent().getClassName());

        // After the reset, the registration password must fail and the new one must log in the
        // same user id.
        assertFalse(login(user.getMobile(), TestSupport.PASSWORD).isSuccess());
        assertEquals(user.getUserid(), login(user.getMobile(), "renewed9").body().getUserid());
    }

    @Test
    public void lostPasswordRefusals_andScreensLeftIgnoreLaterCodes() throws Exception {
        LoginModel user = TestSupport.register("leftbehind", 2);
        // This screen is destroyed before any code below is sent, so it exists only as a screen
        // that was left while those codes arrive.
        back(open(RegisterStepOneActivity_.class, null));  // looked in and left
        ForgetPasswordStepOneActivity_ refused = open(ForgetPasswordStepOneActivity_.class, null);
        // "139" is far short of 11 digits.
        type(refused, R.id.etPhone, "139");
        click(refused, R.id.btnNext);
        waitForMessage(refused, "请输入正确的手机号码");
        String stranger = TestSupport.newPhone();
        type(refused, R.id.etPhone, stranger);
        click(refused, R.id.btnNext);
        waitForMessage(refused, "该手机号未注册");
        assertFalse(smsSentTo(stranger));
        try (AutoCloseable offline = TestSupport.offline()) {
            // The click reuses the unregistered phone still in the field.
            click(refused, R.id.btnNext);
            waitForMessage(refused, "抱歉，网络连接失败，请重试");
        }
        back(refused);
        ForgetPasswordStepTwoActivity_ wrong = forgetStepTwo(user.getMobile());
        type(wrong, R.id.etValidNum, smsCode(user.getMobile()).equals("000000") ? "111111" : "000000");
        type(wrong, R.id.etPassword, "hijack1");
        click(wrong, R.id.btnRegister);
        waitForMessage(wrong, "抱歉,验证码校验失败，请重试!");
        // A wrong code must leave the old password working.
        assertEquals(200, login(user.getMobile(), TestSupport.PASSWORD).code());
        back(wrong);

        // a new code and its right entry lead on once, from the screens that asked for them only
        ForgetPasswordStepTwoActivity_ two = forgetStepTwo(user.getMobile());
        type(two, R.id.etValidNum, smsCode(user.getMobile()));
        type(two, R.id.etPassword, "renewed9");
        click(two, R.id.btnRegister);
        assertEquals(FindPasswordSuccessActivity_.class.getName(), waitForStart(two).getComponent().getClassName());
        // Fifty idle rounds with no further start show that the right code led on exactly once.
        idle(50);
        assertNull(shadowOf(two).getNextStartedActivity());
        assertEquals(200, login(user.getMobile(), "renewed9").code());
    }

    /** Step one of the lost password for a registered phone: the only screen it opens is step two. */
    private ForgetPasswordStepTwoActivity_ forgetStepTwo(String phone) throws Exception {
        // Step one is destroyed through back() before step two opens, so only the returned screen
        // stays alive.
        ForgetPasswordStepOneActivity_ one = open(ForgetPasswordStepOneActivity_.class, null);
        type(one, R.id.etPhone, phone);
        click(one, R.id.btnNext);
        Intent next = waitForStart(one);
        assertEquals(ForgetPasswordStepTwoActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("Mobile"));
        idle(50);
        assertNull(shadowOf(one).getNextStartedActivity());
        back(one);
        return open(ForgetPasswordStepTwoActivity_.class, next);
    }

    private static retrofit2.Response<LoginModel> login(String name, String password) throws Exception {
        // Calls the login service synchronously with execute() and returns the raw response, so
        // callers can check the code, success or body.
        return ServiceGenerator.createService(UserClient.class).login(loginParameter(name, password)).execute();
    }

    // --------------------------------------------------------- terms and about

    @Test
    public void showsTheTermsAndTheAboutPage() throws Exception {
        RegisterStepOneActivity_ one = open(RegisterStepOneActivity_.class, null);
        // The terms link must open WebViewActivity, and its own Intent is then opened to check the
        // page.
        click(one, R.id.txtAgree);
        Intent terms = shadowOf(one).getNextStartedActivity();
        assertEquals(WebViewActivity_.class.getName(), terms.getComponent().getClassName());
        assertPage(open(WebViewActivity_.class, terms), "使用条款", "html/agree.html");

        // Type 1 selects the about page.
        Intent about = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity_.class).putExtra("Type", 1);
        assertPage(open(WebViewActivity_.class, about), "关于我们", "html/about.html");
    }

    private void assertPage(WebViewActivity_ activity, String title, String path) throws Exception {
        // The title is read from the custom view in the action bar, not from the activity's title.
        TextView txtTitle = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.txtTitle);
        assertEquals(title, txtTitle.getText().toString());
        // The URL must be the base URL plus the path, and the page fetched from it must contain
        // the title inside h3 tags.
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(ServiceGenerator.getBaseUrl() + path, url);
        assertTrue(new String(fetch(url), StandardCharsets.UTF_8).contains("<h3>" + title + "</h3>"));
    }

    // ----------------------------------------------------------------- helpers

    <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        // With no Intent given, an explicit one for the type is built from the application
        // context.
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), type);
        }
        // setup() drives the activity through create, start and resume to a visible state. The
        // controller is recorded so that tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The back arrow of the action bar, then the screen goes away. */
    void back(AppCompatActivity activity) {
        // After clicking the arrow, the screen's controller is driven through pause, stop and
        // destroy so that the screen's teardown code runs within the test.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.imgLeft).performClick();
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                close(controller);
            }
        }
    }

    static void close(ActivityController<?> controller) {
        // Skipping destroyed activities means each screen is torn down once, whether back() or
        // tearDown reaches it first.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** UIUtil.isFastDoubleClick measures wall-clock time (System.currentTimeMillis), which Robolectric does not fake. */
    static void pastDoubleClickGuard() throws InterruptedException {
        // 850 ms is above UIUtil's 800 ms window, so the next guarded click counts as a new one.
        Thread.sleep(850);
    }

    static void idle(int rounds) throws Exception {
        // The condition becomes true on its rounds-th check. idle(1) passes at the first check,
        // and idle(50) only at the fiftieth.
        final int[] left = {rounds};
        TestSupport.waitUntil(() -> --left[0] <= 0);
    }

    /** Waits for the next activity that this one starts. */
    static Intent waitForStart(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // A one-element array carries the Intent out of the lambda. Each returned Intent is taken
        // off Robolectric's queue, so later calls see only newer starts.
        TestSupport.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until a Crouton with this text shows, then clears it so the next message shows at once. */
    static void waitForMessage(final Activity activity, final String text) throws Exception {
        // shows searches the whole window's view tree for the text.
        TestSupport.waitUntil(() -> shows(activity.getWindow().getDecorView(), text));
        Crouton.cancelAllCroutons();
    }

    static boolean shows(View view, String text) {
        // Depth-first search: any TextView subclass, such as a Button or EditText, whose text
        // matches exactly ends the search with true.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean sentLoginBroadcast() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MainActivity.ACTION_INTENT_RECEIVER.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The last code the SMS stand-in "delivered" to the phone (its log line is the SMS). */
    static String smsCode(String phone) {
        // Lines look like "验证码 123456 已发送到 13912345678", and splitting on spaces puts the code at
        // index 1. The last matching line wins, so the code is the latest one, and an
        // AssertionError is thrown when none matches.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
            if (item.msg.startsWith("验证码 ") && item.msg.endsWith(" 已发送到 " + phone)) {
                code = item.msg.split(" ")[1];
            }
        }
        if (code == null) {
            throw new AssertionError("no code sent to " + phone);
        }
        return code;
    }

    static boolean smsSentTo(String phone) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
            // Only the ending is compared, so any log line addressed to the phone counts as sent.
            if (item.msg.endsWith(" 已发送到 " + phone)) {
                return true;
            }
        }
        return false;
    }

    static LoginParameter loginParameter(String name, String password) {
        LoginParameter parameter = new LoginParameter();
        parameter.setUsername(name);
        // The MD5 hex of the password is sent, not the plain text.
        parameter.setPassword(Md5.getEncrypted(password));
        return parameter;
    }

    static void writeImage(File file) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Red is x*4, up to 252, green is y*5, up to 235, and blue is fixed at 0x80. All
                // three stay below 256, so no channel spills into its neighbour.
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x80);
            }
        }
        // ImageIO.write returns false when it has no writer for the format, so the assert makes
        // sure a file was really written.
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    static byte[] fetch(String url) throws Exception {
        // Try-with-resources closes the stream after the whole body has been copied into the
        // buffer.
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
