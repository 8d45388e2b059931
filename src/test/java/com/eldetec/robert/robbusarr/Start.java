package com.eldetec.robert.robbusarr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (mvn test -Dtest=Start): Robolectric hosts the app as Android would. It runs the LTA
 * DataMall stand-in, gives the phone's GPS stand-in a fix (-Dlat, -Dlong) and the location
 * permission, launches the launcher activity and prints each visible text, in screen order.
 * With -Dstop=N it then taps the Nth stop (from 0) and prints the arrivals screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Start {

    @Test
    public void start() throws Exception {
        DataMallStub.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "1.2880")));
        fix.setLongitude(Double.parseDouble(System.getProperty("long", "103.8470")));

        Activity stops = NearestStopsActivityTest.launchAt(fix);
        print(stops);
        String stop = System.getProperty("stop");
        if (stop != null) {
            ListView list = stops.findViewById(R.id.stopList);
            int n = Integer.parseInt(stop);
            list.performItemClick(list.getChildAt(n), n, n);
            MainActivity arrivals = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(stops).getNextStartedActivity()).setup().get();
            MainActivityTest.arrivals(arrivals);
            print(arrivals);
        }
    }

    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
