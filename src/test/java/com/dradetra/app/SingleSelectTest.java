/*
 * Drives SingleSelectActivity_ under Robolectric against the stub server and checks the list it
 * shows against what the server's area route returns for the same id. Each test starts the
 * activity with a Type extra and, optionally, a Parameter extra. It waits for rows to arrive from
 * a background request, then clicks a row or the back arrow and reads the activity's result. The
 * result code echoes the Type, or is 999 on back.
 */
package com.dradetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetra.app.API.ServiceGenerator;
import com.dradetra.app.API.SystemClient;
import com.dradetra.app.Activity.SingleSelectActivity_;
import com.dradetra.app.Model.AreaModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

@RunWith(RobolectricTestRunner.class)
public class SingleSelectTest {

    @Before
    public void setUp() {
        // Starts the stub server and logs out any user left from an earlier test, so each test
        // starts from the same state.
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // Cancels Crouton messages still queued, so one test's message does not linger into the
        // next.
        Crouton.cancelAllCroutons();
    }

    @Test
    public void picksAProvinceThenOneOfItsCities() throws Exception {
        // With no Parameter extra, the test expects the same rows as the server's answer for area
        // 0.
        SingleSelectActivity_ provinces = open(500, null);
        ListView list = waitForRows(provinces);
        List<AreaModel> expected = ServiceGenerator.createService(SystemClient.class).area(0).execute().body();
        // At least two provinces are needed, so picking the last one is a real choice rather than
        // the only row.
        assertTrue(expected.size() > 1);
        assertEquals(names(expected), rows(list));

        AreaModel province = expected.get(expected.size() - 1);
        // Type 600 with the province id as Parameter; the same 600 is expected back as the result
        // code.
        SingleSelectActivity_ cities = open(600, province.getAreaid());
        list = waitForRows(cities);
        List<AreaModel> own = ServiceGenerator.createService(SystemClient.class).area(province.getAreaid()).execute().body();
        assertEquals(names(own), rows(list));

        int last = own.size() - 1;
        // Clicks the last row through a freshly built row view, at position last and with item id
        // 0.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, 0);
        assertTrue(cities.isFinishing());
        assertEquals(600, shadowOf(cities).getResultCode());
        Intent result = shadowOf(cities).getResultIntent();
        assertEquals(own.get(last).getAreaid(), result.getIntExtra("ItemId", -1));
        assertEquals(own.get(last).getAreaname(), result.getStringExtra("ItemName"));
        // The Parameter sent in must come back unchanged in the result intent.
        assertEquals(province.getAreaid(), result.getIntExtra("Parameter", -1));
    }

    @Test
    public void unknownProvinceShowsTheFailureAndBackReturns999() throws Exception {
        // 9999 is an id the test expects the server to reject, so the list should get no adapter.
        final SingleSelectActivity_ activity = open(600, 9999);
        TestSupport.waitUntil(() -> AccountTest.shows(activity.getWindow().getDecorView(), "获取信息失败"));
        ListView list = (ListView) activity.findViewById(R.id.lvSignle);
        assertNull(list.getAdapter());

        // The left image in the custom action bar acts as back; it finishes with 999 and no
        // intent.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.imgLeft).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(999, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    private static SingleSelectActivity_ open(int type, Integer parameter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleSelectActivity_.class).putExtra("Type", type);
        if (parameter != null) {
            intent.putExtra("Parameter", parameter.intValue());
        }
        return Robolectric.buildActivity(SingleSelectActivity_.class, intent).setup().get();
    }

    private static ListView waitForRows(SingleSelectActivity_ activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.lvSignle);
        // Polls the main looper, because the rows come from a request answered on another thread.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The texts of the rows as the list draws them. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView builds each row anew, so the text read is what that
            // position draws.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtContent)).getText().toString());
        }
        return out;
    }

    private static List<String> names(List<AreaModel> areas) {
        List<String> out = new ArrayList<>();
        for (AreaModel area : areas) {
            out.add(area.getAreaname());
        }
        return out;
    }
}
