/*
 * Robolectric tests of NearestStopsActivity with a fixed GPS fix and the same local arrivals
 * server. launchAt grants fine location and seeds the shadow location manager's last known GPS fix
 * before creating the activity, so onCreate goes straight to the database query; the permission
 * test starts with neither and supplies both afterwards. shownStops reads each adapter item's
 * FIELD_BSID text in list order, and the last test follows a tapped stop into MainActivity.
 */
package com.eldetec.robert.robbusarr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NearestStopsActivityTest {

    /**
     * The ten stop codes expected for fix(), nearest first, each followed by its roof id in
     * brackets as FIELD_BSID reads.
     */
    private static final String[] NEAREST = {"10011 (B01)", "10019 (B02)", "10021 (B03)", "10029 (B04)",
            "10031 (B05)", "10039 (B06)", "10041 (B07)", "10049 (B08)", "10051 (B09)", "10059 (B10)"};

    @BeforeClass
    public static void startStub() throws Exception {
        DataMallStub.start();
    }

    /**
     * Every test uses this one fix, so the expected order in NEAREST holds for all of them.
     */
    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.2878);
        fix.setLongitude(103.8468);
        return fix;
    }

    private static ShadowLocationManager gps() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    private static String[] shownStops(NearestStopsActivity activity) {
        Adapter adapter = ((ListView) activity.findViewById(R.id.stopList)).getAdapter();
        String[] stops = new String[adapter.getCount()];
        for (int i = 0; i < stops.length; i++) {
            stops[i] = ((Map<?, ?>) adapter.getItem(i)).get(DatabaseAccess.FIELD_BSID).toString();
        }
        return stops;
    }

    static NearestStopsActivity launchAt(Location fix) {
        // Permission and the last known fix have to be in place before setupActivity, because
        // onCreate checks both right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return Robolectric.setupActivity(NearestStopsActivity.class);
    }

    @Test
    public void launchListsTheTenNearestStopsNearestFirst() {
        NearestStopsActivity activity = launchAt(fix());
        assertArrayEquals(NEAREST, shownStops(activity));
        Map<?, ?> first = (Map<?, ?>) activity.lview.getAdapter().getItem(0);
        // The nearest stop's description, as the second line of its row shows it.
        assertEquals("Opp Riverside Market", first.get(DatabaseAccess.FIELD_LOCDESC));
    }

    @Test
    public void withoutPermissionOrFixItAsksThenWaitsForTheFirstFix() {
        // With no grant and no last known fix, onCreate only asks for the permission, so no
        // adapter is set yet.
        NearestStopsActivity activity = Robolectric.setupActivity(NearestStopsActivity.class);
        String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(activity.lview.getAdapter());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Called directly with request code 1, after granting in the shadow as well, so
        // findLocation runs and, finding no last fix, registers for updates.
        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        // Delivers a fix to the registered listener; the idle runs the delivery on the main looper
        // before the list is read.
        gps().simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(NEAREST, shownStops(activity));
    }

    @Test
    public void tappedStopOpensItsArrivals() throws Exception {
        NearestStopsActivity activity = launchAt(fix());
        // Position 2 is "10021 (B03)"; a null view is fine because the handler uses only the
        // position.
        activity.lview.performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // Starting MainActivity with the very intent the tap produced checks that the code passed
        // through the extra.
        MainActivity arrivals = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("10021", ((EditText) arrivals.findViewById(R.id.edit_message)).getText().toString());
        ListView list = MainActivityTest.arrivals(arrivals);
        // Stop 10021 has services 147, 970 and 12 in the timetable, so three rows, the first being
        // 147 every 12 minutes.
        assertEquals(3, list.getAdapter().getCount());
        MainActivityTest.assertTimes(list.getChildAt(0), "147", 12);
    }
}
