package com.dradetra.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.dradetra.app.API.Paramter.RegisterParameter;
import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Model.LoginModel;
import com.dradetra.app.Utils.Md5;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import retrofit2.Response;

/**
 * Shared by the tests: the stub server, waiting for answers from other threads, and users made
 * through the server's own routes.
 */
public final class TestSupport {

    public static final String PASSWORD = "secret1";
    private static final AtomicInteger SEQUENCE = new AtomicInteger((int) (System.nanoTime() % 100000));

    private TestSupport() {
    }

    /** Starts the stub server once per JVM, on the port of the app's setting, and logs out whoever a previous test left logged in. */
    public static void setUp() {
        server.StubServer.start(Uri.parse(ServiceGenerator.getBaseUrl()).getPort());
        AppConfig.sharedInstance().clearLogin();
    }

    /** Runs the main looper until the condition holds (Retrofit and @Background answer on other threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Makes every request of the app fail as with no network, until the returned handle is closed. */
    public static AutoCloseable offline() throws Exception {
        final Field field = ServiceGenerator.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        ServiceGenerator.createService(UserClient.class);  // makes the client that is put back
        final Object online = field.get(null);
        field.set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());
        return () -> field.set(null, online);
    }

    public static String newPhone() {
        return String.format("139%08d", SEQUENCE.incrementAndGet() * 7 % 100000000);
    }

    /** Registers a fresh user on the stub server, as RegisterStepThreeActivity does. */
    public static LoginModel register(String nickName, int loveSort) throws Exception {
        RegisterParameter parameter = new RegisterParameter();
        parameter.setMobile(newPhone());
        parameter.setPassword(Md5.getEncrypted(PASSWORD));
        parameter.setNickName(nickName + SEQUENCE.incrementAndGet());
        parameter.setLovesort(loveSort);
        parameter.setYear(1990);
        parameter.setMonth(4);
        parameter.setDay(20);
        Response<LoginModel> response = ServiceGenerator.createService(UserClient.class).register(parameter).execute();
        if (!response.isSuccess()) {
            throw new AssertionError("register failed: " + response.code());
        }
        return response.body();
    }

    /** Stores a login in AppConfig, as LoginActivity does. */
    public static LoginModel login(LoginModel user) {
        AppConfig config = AppConfig.sharedInstance();
        config.setUserId(user.getUserid());
        config.setUserName(user.getUsername());
        config.setUserAvatar(user.getAvatar());
        config.setAccessToken(user.getAccessToken());
        config.setLoveSort(user.getLovesort());
        config.savePreference();
        return user;
    }
}
