/*
 * Seeds three members on the test server, each with its own position, then opens the main screen
 * logged out at a point close to the first of them. It prints the action-bar labels, the tab
 * titles and each member cell's name, distance and sort text, and saves the rendered window as a
 * PNG. The seeding loop and the final screen both take their position from the shared AppConfig
 * singleton. A member's latitude and longitude must therefore be set there before that member's
 * requests are made. The run ends by asserting that the member grid is not empty.
 */
package com.dradetra.app;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.UserClient;
import com.dradetra.app.Fragment.Near.MemberFragment_;
import com.dradetra.app.Model.LoginModel;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: `mvn -B test -Dtest=AppLauncher` (not part of the default test run).
 * Puts a few members on the stub server, opens the main screen, prints what it shows and saves a
 * screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestSupport.setUp();
        String[] names = {"小雨", "晴天", "阿青"};
        double[][] places = {{39.91, 116.40}, {31.23, 121.47}, {0, 0}};
        for (int i = 0; i < names.length; i++) {
            // the server keeps the position that a member's own requests carry
            AppConfig.sharedInstance().clearLogin();
            AppConfig.sharedInstance().setLatitude(places[i][0]);
            AppConfig.sharedInstance().setLongitude(places[i][1]);
            // The second argument cycles through 1, 2, 3 for i = 0, 1, 2.
            LoginModel member = TestSupport.login(TestSupport.register(names[i], i % 3 + 1));
            // This profile request runs under the member's login, so it is a request of that
            // member's own, sent after the position above was set.
            ServiceGenerator.createService(UserClient.class).userprofile(member.getUserid()).execute();
        }
        // Logged out again, and given the viewer's position, so the distances the cells show are
        // measured from this point.
        AppConfig.sharedInstance().clearLogin();
        AppConfig.sharedInstance().setLatitude(39.90);
        AppConfig.sharedInstance().setLongitude(116.39);

        final MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        final MemberFragment_ near = (MemberFragment_) activity.getSupportFragmentManager().findFragmentByTag("附近");
        // The list page's view may not exist right after setup, and its items arrive later still.
        // The grid can only be looked up once the view is there, hence two waits.
        TestSupport.waitUntil(() -> near.getmNormalList().getView() != null);
        final GridView grid = grid(near.getmNormalList().getView());
        TestSupport.waitUntil(() -> grid.getCount() > 0);

        StringBuilder screen = new StringBuilder("== main screen ==\n");
        View bar = activity.getSupportActionBar().getCustomView();
        screen.append("action bar: ").append(text(bar, R.id.txtNear)).append(" | ")
                .append(text(bar, R.id.txtStar)).append(" | ").append(text(bar, R.id.txtResponse)).append('\n');
        TabWidget tabs = activity.getTabHost().getTabWidget();
        screen.append("tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(' ').append(text(tabs.getChildTabViewAt(i), R.id.txt_tab_title));
        }
        screen.append("\nmembers:\n");
        for (int i = 0; i < grid.getCount(); i++) {
            // Cells are built fresh from the adapter instead of read from the grid's children, so
            // every member is printed, including ones that would lie off screen.
            View cell = grid.getAdapter().getView(i, null, grid);
            screen.append("  ").append(text(cell, R.id.txtName)).append("  ").append(text(cell, R.id.txtDistance))
                    .append("  ").append(text(cell, R.id.txtLoveSort)).append('\n');
        }
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        // With the class in native graphics mode the draw below renders real pixels. The bitmap
        // takes the decor view's laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // This is a relative path, so the file lands under target/ of the working directory.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        assertTrue(grid.getCount() > 0);
    }

    private static GridView grid(View page) {
        // The pull-to-refresh widget wraps the GridView, and getRefreshableView returns the inner
        // grid that holds the adapter.
        return ((com.handmark.pulltorefresh.library.PullToRefreshGridView) page.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
    }

    private static String text(View parent, int id) {
        // A missing id or a view that is not a TextView ends the run here with a null-pointer or
        // cast error.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
