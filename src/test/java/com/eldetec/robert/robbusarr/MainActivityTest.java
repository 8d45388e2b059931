/*
 * Robolectric tests that drive MainActivity against DataMallStub's local HTTP server, reached
 * through the proxy properties that DataMallStub.start sets. Each lookup builds the activity,
 * types a stop code, clicks the button, then waitFor pumps the main looper until Volley's reply
 * has filled the list. Expected numbers follow from DataMallStub's TIMETABLE: stop 10011 carries
 * all five services, 12 every 8 minutes, 36 every 35 and 970 with no more buses, while an unknown
 * code has none.
 */
package com.eldetec.robert.robbusarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs once per class; start only creates the server the first time, so sharing it with other
     * test classes is fine, and the proxy properties are set before any request.
     */
    @BeforeClass
    public static void startStub() throws Exception {
        DataMallStub.start();
    }

    /** Runs the main looper, where Volley delivers, until done or ten seconds have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; the assertion fails the test instead of letting it hang when no
        // reply comes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives Volley's worker threads time to fetch, and idling the main looper
            // runs the callbacks they posted there.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ListView arrivals(MainActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.MyList);
        // A non-null adapter is the sign that the reply was parsed; the further idle runs what
        // that change posted to the main thread before rows are read with getChildAt.
        waitFor(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static ListView lookUp(String code) throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.edit_message)).setText(code);
        activity.findViewById(R.id.btnBusStop).performClick();
        return arrivals(activity);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int minutes(View row, int id) {
        String shown = text(row, id);
        // "Arr" counts as zero minutes; "NA" or any other non-number throws, so assertTimes suits
        // only services that still run.
        return shown.equals("Arr") ? 0 : Integer.parseInt(shown);
    }

    /** The three times of a service whose buses come every headway minutes. */
    static void assertTimes(View row, String bus, int headway) {
        assertEquals(bus, text(row, R.id.bus_no));
        // Example for headway 8: a row showing 3, 11 and 19 gives differences of 8 and 8, whatever
        // the clock time.
        assertEquals(headway, minutes(row, R.id.sub_time) - minutes(row, R.id.arr_time));
        assertEquals(headway, minutes(row, R.id.sub_time2) - minutes(row, R.id.sub_time));
    }

    @Test
    public void lookUpListsEachServiceWithItsNextThreeBuses() throws Exception {
        ListView list = lookUp("10011");
        // Five rows, one per service the timetable gives stop 10011.
        assertEquals(5, list.getAdapter().getCount());
        assertTimes(list.getChildAt(0), "12", 8);
        assertTimes(list.getChildAt(1), "36", 35);
        // Row 3 is service 970, whose zero headway yields empty arrival strings, so all three
        // times read NA.
        View ended = list.getChildAt(3);
        assertEquals("970 NA NA NA", text(ended, R.id.bus_no) + " " + text(ended, R.id.arr_time)
                + " " + text(ended, R.id.sub_time) + " " + text(ended, R.id.sub_time2));
    }

    @Test
    public void unknownStopShowsTheEmptyView() throws Exception {
        // 99999 is not in the timetable, so the reply's Services array is empty.
        ListView list = lookUp("99999");
        assertEquals(0, list.getAdapter().getCount());
        // emptyElement is looked up through the list's parent, where it sits beside the list.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void tappedRowShowsItsOwnServiceReadAgain() throws Exception {
        ListView list = lookUp("10011");
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            ((TextView) row.findViewById(R.id.arr_time)).setText("old");
            list.performItemClick(row, i, i);
            waitFor(() -> !text(row, R.id.arr_time).equals("old"));
        }
        // Both rows keep their own service number and headway after refreshing, so neither took
        // the other's data.
        assertTimes(list.getChildAt(0), "12", 8);
        assertTimes(list.getChildAt(1), "36", 35);
    }

    @Test
    public void longPressAsksAnSmsAppWithTheRowsTimes() throws Exception {
        ListView list = lookUp("10011");
        View row = list.getChildAt(0);
        // True means the long press was consumed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0));
        // The intent the activity handed to startActivity for the SMS app.
        Intent sms = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0123", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.startsWith("Bus No: 12"));
        assertTrue(body, body.contains("Next Arrival Time: " + text(row, R.id.arr_time)));
        // The body ends with the second arrival time and contains the first, both as shown in the
        // row.
        assertTrue(body, body.endsWith("Next Arrival Time: " + text(row, R.id.sub_time)));
    }

    @Test
    public void upArrowClosesTheScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up arrow is drawn as an ImageButton child of the toolbar, so clicking every such
            // child presses it.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timesAreWholeMinutesWithArrAndNa() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Same pattern and +08:00 offset as the server's timestamps, so parseJson reads them as a
        // real reply.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        iso.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        long now = System.currentTimeMillis();
        // Ten seconds ahead must show "Arr", sixty-five minutes and ten seconds ahead "65", and an
        // empty time "NA".
        activity.parseJson("{\"Services\":[{\"ServiceNo\":\"7\","
                + "\"NextBus\":{\"EstimatedArrival\":\"" + iso.format(new Date(now + 10000)) + "\"},"
                + "\"NextBus2\":{\"EstimatedArrival\":\"" + iso.format(new Date(now + 65 * 60000 + 10000)) + "\"},"
                + "\"NextBus3\":{\"EstimatedArrival\":\"\"}}]}", "Refresh List");
        HashMap<String, String> service = activity.serviceList.get(0);
        assertEquals("Arr 65 NA", service.get("EstimatedArrival") + " "
                + service.get("EstimatedArrival2") + " " + service.get("EstimatedArrival3"));
    }

    @Test
    public void customRequestDeliversJsonAndReportsOtherBodiesAsParseError() throws Exception {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // This query for stop 10021 reaches the local server through the proxy; reply::set keeps
        // the parsed object, and errors are ignored so a failure shows up as the timeout.
        RobCustomRequest request = new RobCustomRequest("http://datamall2.mytransport.sg/ltaodataservice/"
                + "BusArrivalv2?BusStopCode=10021", null, reply::set, error -> { });
        RobSingleton.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(request);
        waitFor(() -> reply.get() != null);
        assertEquals("10021", reply.get().getString("BusStopCode"));

        // Parsed directly, without the queue, to check that a body which is not JSON is reported
        // as a ParseError.
        VolleyError error = request.parseNetworkResponse(new NetworkResponse("<html>".getBytes())).error;
        assertTrue(String.valueOf(error), error instanceof ParseError);
    }
}
