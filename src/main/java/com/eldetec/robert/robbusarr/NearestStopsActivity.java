/*
 * Finds the stops nearest the phone's GPS fix, shows them in a two-line list and opens
 * MainActivity for a tapped stop. onCreate wires the tap handler, then either calls findLocation
 * at once when fine location is already granted or asks for it with request code 1, and
 * onRequestPermissionsResult calls findLocation on a grant. findLocation uses the last known GPS
 * fix or registers for updates, and onLocationChanged stops the updates, queries DatabaseAccess
 * with the latitude and longitude and fills the list. stopList is the state shared between
 * onLocationChanged, which fills it, and the tap handler, which reads it by row position.
 */
package com.eldetec.robert.robbusarr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the ten bus stops nearest to the phone. Tapping one opens MainActivity with its code.
 */
public class NearestStopsActivity extends AppCompatActivity implements LocationListener {

    /**
     * Null until the first fix arrives; each row maps DatabaseAccess.FIELD_BSID and FIELD_LOCDESC
     * to their text, and the list's adapter is built on this same list.
     */
    ArrayList<HashMap<String, String>> stopList;
    ListView lview;
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearest_stops);

        lview = findViewById(R.id.stopList);
        // The tapped position indexes stopList directly, which holds because the adapter set in
        // onLocationChanged wraps the same list in the same order.
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // FIELD_BSID reads "code (roof id)": only the code is passed on
                String code = stopList.get(position).get(DatabaseAccess.FIELD_BSID).split(" ")[0];
                // Example: a row reading "10021 (B03)" sends "10021", and the tests show
                // MainActivity placing that code in its edit_message field.
                Intent intent = new Intent(NearestStopsActivity.this, MainActivity.class);
                intent.putExtra("com.eldetec.robert.robbusarr.MESSAGE", code);
                startActivity(intent);
            }
        });

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // On a refusal nothing more happens, so the list keeps no adapter and stays empty.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            findLocation();
        } else {
            // The result arrives in onRequestPermissionsResult, which does not check this request
            // code.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is cancelled; only the first entry is read
        // because one permission was asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findLocation();
        }
    }

    /**
     * Uses the last known fix, or waits for the first one when there is none yet.
     */
    @SuppressWarnings("MissingPermission")
    private void findLocation() {
        // Only the GPS provider is consulted; network or fused fixes are not used.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            onLocationChanged(location);
        } else {
            // A minimum time and distance of zero deliver the first fix as soon as there is one,
            // with this activity as the listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing updates first makes one fix yield one query and one list; on the last-known-fix
        // path nothing was registered.
        locationManager.removeUpdates(this);
        DatabaseAccess databaseAccess = DatabaseAccess.getInstance(this);
        // The database is opened just for this single query and closed right after it.
        databaseAccess.open();
        stopList = databaseAccess.getBus(location.getLatitude(), location.getLongitude());
        databaseAccess.close();

        // A fresh adapter each fix maps the stop code to text1 and the description to text2 of the
        // platform two-line row.
        lview.setAdapter(new SimpleAdapter(this, stopList, android.R.layout.simple_list_item_2,
                new String[]{DatabaseAccess.FIELD_BSID, DatabaseAccess.FIELD_LOCDESC},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
