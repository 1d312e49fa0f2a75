/*
 * Checks two flows against the test server under Robolectric. In the first, a login made through
 * the login screen connects the chat. An incoming message from a sender not yet cached then makes
 * the main screen cache that sender's name and avatar and list the conversation. In the second,
 * app start-up registers the push device id and a simulated GPS position reaches the next member
 * search. The second test swaps ServiceGenerator's HTTP client for a recording copy, and its
 * finally block restores the client, the location service and the position for later tests.
 */
package com.dradetra.app;

import static com.dradetra.app.MineTest.find;
import static com.dradetra.app.MineTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.Activity.LoginActivity_;
import com.dradetra.app.Activity.MemberDetailActivity_;
import com.dradetra.app.Fragment.Near.MemberFragment_;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.Services.LocationService;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.umeng.message.UmengRegistrar;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okio.Buffer;

/** Chat after a login, and the start-up work: push id and location. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        // left by an earlier test's connection
        RongIM.setConversationBehaviorListener(null);
        RongIM.setOnReceiveMessageListener(null);
    }

    /**
     * Returns null while the near page's list view is not built yet, so callers can poll it inside
     * waitUntil without a null check of their own.
     */
    static View nearGrid(MainActivity_ main) {
        View list = ((MemberFragment_) main.getSupportFragmentManager().findFragmentByTag("附近")).getmNormalList().getView();
        return list == null ? null : ((PullToRefreshGridView) list.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
    }

    @Test
    public void chatConnectsAfterLoginAndNamesSenders() throws Exception {
        // This member is registered but not logged in. The login is made through the login screen
        // below, which is the path that starts the chat connection.
        LoginModel me = TestSupport.register("chat", 1);
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // the near page (which caches members for the chat) is in before the sender exists
        TestSupport.waitUntil(() -> nearGrid(main) != null && ((ViewGroup) nearGrid(main)).getChildCount() > 0);

        // Opening the third tab while logged out starts the login screen; that intent is then
        // built into a real activity.
        MineTest.openTab(main, 2);
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.etName)).setText(me.getMobile());
        ((EditText) login.findViewById(R.id.etPassword)).setText(TestSupport.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // the login broadcast makes MainActivity fetch a chat token and connect with it
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("LoginActivity").stream().anyMatch(log -> log.msg.equals("--onSuccess" + me.getUserid())));

        // a new member with an avatar
        final LoginModel sender = TestSupport.login(TestSupport.register("sender", 2));
        // Runs as the sender, whose login is current after the call above. It uploads a PNG
        // avatar, then reads back the avatar URL the server stored.
        MineTest.ok(MineTest.users().uploadprofile(MineTest.png(MineTest.PNG)));
        final String avatar = MineTest.ok(MineTest.users().userintro(sender.getUserid())).getAvatar();
        // Back to the viewer's login, so the lookups the app makes next run as that member.
        TestSupport.login(me);
        // The sender registered after the near page loaded, so no cached entry exists yet. The
        // entry checked below can only come from the incoming message.
        assertNull(main.getUserInfo(sender.getUserid()));

        String words = "你好，" + me.getUsername();
        // Delivers a message as if from the sender. Receiving it is what makes the main activity
        // fetch and cache the sender's profile.
        RongIM.getInstance().receive(new Message(sender.getUserid(), me.getUserid(), words));
        TestSupport.waitUntil(() -> main.getUserInfo(sender.getUserid()) != null);
        UserInfo cached = main.getUserInfo(sender.getUserid());
        // Name and portrait are joined into one comparison, so a failure shows both values side by
        // side.
        assertEquals(sender.getUsername() + " " + avatar, cached.getName() + " " + cached.getPortraitUri());

        // Now logged in, the same tab shows the conversation list instead of the login screen.
        MineTest.openTab(main, 2);
        assertEquals("消息", text(MineTest.bar(main), R.id.txtTitle));
        final View chat = main.getSupportFragmentManager().findFragmentByTag("消息").getView();
        TestSupport.waitUntil(() -> find(chat, sender.getUsername()) != null);
        ViewGroup row = (ViewGroup) MineTest.row(main, sender.getUsername());
        assertNotNull(find(row, avatar));
        assertNotNull(find(row, words));

        row.getChildAt(0).performClick();  // the portrait
        // Tapping the portrait opens the sender's member page, with the id and name passed as
        // extras.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberDetailActivity_.class.getName(), page.getComponent().getClassName());
        assertEquals(sender.getUserid(), page.getStringExtra("UserId"));
        assertEquals(sender.getUsername(), page.getStringExtra("UserName"));
    }

    @Test
    public void startUpRegistersTheDeviceAndTheLocationReachesTheSearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application's start-up starts LocationService before any activity exists.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AppConfig config = AppConfig.sharedInstance();
        // a member last seen one degree of latitude further north
        config.setLatitude(40.9);
        config.setLongitude(116.4);
        // Registered while the config holds this position, so the server has this member one
        // degree of latitude north of the reading simulated below.
        LoginModel far = TestSupport.register("far", 3);

        // what the server answered to the app's requests, seen on the app's own HTTP client
        final List<String> seen = new CopyOnWriteArrayList<>();
        // okHttpClient is a private static field, so reflection swaps in a copy that carries a
        // recording interceptor. The original goes back in the finally block.
        Field field = ServiceGenerator.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        OkHttpClient original = (OkHttpClient) field.get(null);
        // A network interceptor sees each request as it is sent. The body is copied into a buffer
        // before proceed, and each exchange is recorded as path, body text and status code.
        field.set(null, original.newBuilder().addNetworkInterceptor(chain -> {
            Buffer body = new Buffer();
            // Requests without a body record an empty body text.
            if (chain.request().body() != null) {
                chain.request().body().writeTo(body);
            }
            okhttp3.Response response = chain.proceed(chain.request());
            seen.add(chain.request().url().encodedPath() + " " + body.readUtf8() + " " + response.code());
            return response;
        }).build());
        ServiceController<LocationService> service = null;
        try {
            // Zeroed before start-up, so the later wait for 39.9 and 116.4 can only pass once the
            // simulated GPS reading has reached the config.
            config.setLatitude(0);
            config.setLongitude(0);
            MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
            final String device = UmengRegistrar.getRegistrationId(app);
            assertEquals(device, config.getDeviceToken());
            // Start-up must send the push registration id as a JSON body and get 200 back. The
            // list is a CopyOnWriteArrayList because the interceptor may add to it on another
            // thread while this one polls.
            TestSupport.waitUntil(() -> seen.contains("/AppServer/system.php/registerdevice {\"reg_device\":\"" + device + "\"} 200"));

            // Location permissions and an enabled GPS provider are set up first, so the service
            // created next can receive the simulated reading.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            service = Robolectric.buildService(LocationService.class).create();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.9);
            fix.setLongitude(116.4);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            // The config is expected to hold exactly the doubles set on the Location, so an exact
            // comparison is used.
            TestSupport.waitUntil(() -> config.getLatitude() == 39.9 && config.getLongitude() == 116.4);

            // the next member search carries the position, so the distance is known
            MineTest.bar(main).findViewById(R.id.imgSearch).performClick();
            View list = ((MemberFragment_) main.getSupportFragmentManager().findFragmentByTag("附近")).getmNormalList().getView();
            ((EditText) list.findViewById(R.id.etUserId)).setText(far.getUserid());
            list.findViewById(R.id.layoutSearchOK).performClick();
            TestSupport.waitUntil(() -> find(nearGrid(main), far.getUsername()) != null);
            assertEquals(1, ((ViewGroup) nearGrid(main)).getChildCount());
            // From 40.9 down to 39.9 at the same longitude is one degree of latitude, about 111.2
            // km, shown rounded as 111 km.
            assertEquals("111 km", text(MineTest.row(main, far.getUsername()), R.id.txtDistance));
        } finally {
            // Restores the client, stops the service, and resets and saves a zero position. Later
            // tests thus neither pass through the recording interceptor nor start with this test's
            // location.
            field.set(null, original);
            if (service != null) {
                service.destroy();
            }
            config.setLatitude(0);
            config.setLongitude(0);
            config.savePreference();
        }
    }
}
