/*
 * Screen that looks up live bus arrivals for a stop code from the DataMall BusArrivalv2 service
 * and lists each service with the minutes until its next three buses. sendMessage sends the
 * request through the RobSingleton queue. Its response is parsed by parseJson into serviceList and
 * shown through a SimpleAdapter. Tapping a row calls refreshListItem, which asks for that one
 * service at the same stop, parses into serviceList2 and writes the values straight into the row's
 * views. A long press opens an SMS composer with the row's times. The stop code kept in bs by
 * sendMessage is reused by refreshListItem, so a full lookup must come first.
 */
package com.eldetec.robert.robbusarr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public final static String TAG = "MyTag";

    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * The XXX part reads zone offsets written like +08:00.
     */
    private static final String ISO8601_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * JSON keys for the service array and the per-bus objects. TAG_EST_ARR2 and TAG_EST_ARR3 are
     * used only as map keys, since each NextBus object holds its time under EstimatedArrival.
     */
    private static final String TAG_SERVICES = "Services";
    /**
     * These two values tell parseJson whether to fill serviceList or serviceList2.
     */
    private static final String LIST_FLAG = "Refresh List";
    private static final String ITEM_FLAG = "Refresh Item";
    private static final String TAG_SERVICENO = "ServiceNo";
    private static final String TAG_EST_ARR = "EstimatedArrival";
    private static final String TAG_NEXTBUS = "NextBus";
    private static final String TAG_EST_ARR2 = "EstimatedArrival2";
    private static final String TAG_SUBBUS = "NextBus2";
    private static final String TAG_EST_ARR3 = "EstimatedArrival3";
    private static final String TAG_SUBBUS2 = "NextBus3";

    /**
     * bs holds the stop code of the last full lookup and is read again by refreshListItem.
     */
    String bs, url;

    ListAdapter adapter;
    ArrayAdapter arradapter;
    /**
     * serviceList backs the on-screen adapter. serviceList2 holds only the result of a
     * single-service refresh.
     */
    ArrayList<HashMap<String, String>> serviceList, serviceList2;
    JSONArray services = null;
    EditText editText;
    String message;
    TextView textView;
    Button myButton;

    ListView lview;
    RequestQueue queue;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        lview = findViewById(R.id.MyList);
        editText = findViewById(R.id.edit_message);
        serviceList = new ArrayList<HashMap<String, String>>();
        serviceList2 = new ArrayList<HashMap<String, String>>();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The Up arrow closes this screen instead of moving to a parent screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // This local variable hides the message field, which stays unset.
        String message = intent.getStringExtra("com.eldetec.robert.robbusarr.MESSAGE");

        editText.setText(message);

        // a bus stop passed in starts the lookup right away
        if(message !=null) {
            // The keyboard stays hidden because the stop code is already filled in.
            MainActivity.this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
            myButton = findViewById(R.id.btnBusStop);
            myButton.performClick();
        }
    }

    /**
     * Turns an ISO 8601 arrival time into whole minutes from now as text. It returns "NA" for a
     * null or empty time, "Arr" when the rounded value is zero minutes, and null if parsing
     * throws. For example, a bus 4 min 40 s away gives diffMinutes 4 and diffSeconds 40, so the
     * result is "5". A bus 20 s away gives "Arr".
     */
    private String diffMinutes(String etadate){
        String diff = null;
        if (etadate != null && etadate.length() != 0) {
            try {
                Date currentDate = new Date(System.currentTimeMillis());
                SimpleDateFormat dateformat = new SimpleDateFormat(ISO8601_DATEFORMAT);
                Date parsedDate = dateformat.parse(etadate);
                long diffst = (parsedDate.getTime() - currentDate.getTime());
                // For a past arrival time the difference is negative, and Java's % keeps the sign.
                // So 90 s late gives diffSeconds -30 and diffMinutes -1, and the result is "-1".
                // 20 s late gives minutes 0, and the result is "Arr".
                long diffSeconds = diffst / 1000 % 60;
                long diffMinutes = diffst / (60 * 1000);
                long diffHours = diffst / (60 * 60 * 1000) % 24;
                long diffDays = diffst / (24 * 60 * 60 * 1000);

                // round up to the next minute from 30 seconds on
                if (diffSeconds >= 30){
                    diff = String.valueOf(diffMinutes + 1);
                }
                else {
                    if (diffMinutes == 0){
                        diff = "Arr";
                    }
                    else {
                        diff = String.valueOf(diffMinutes);
                    }
                }

            } catch (Exception e) {
                Log.d("date err", e.toString());
            }
        }
        else {
            diff = "NA";
        }
        return diff;
    }

    /**
     * Starts a full lookup for the stop code in the text box. The list and its listeners are
     * rebuilt on each response.
     */
    public void sendMessage(View view) {
        bs = editText.getText().toString();
        // The typed text goes into the query as it stands.
        url = String.format("http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2"
                + "?BusStopCode=%1$s", bs);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The list is filled before the adapter is built, so the adapter shows the
                        // new data.
                        parseJson(response.toString(), LIST_FLAG);
                        adapter = new SimpleAdapter(
                                MainActivity.this, serviceList,
                                R.layout.list_item, new String[]{TAG_SERVICENO, TAG_EST_ARR, TAG_EST_ARR2, TAG_EST_ARR3},
                                new int[]{R.id.bus_no, R.id.arr_time, R.id.sub_time, R.id.sub_time2});

                        lview.setAdapter(adapter);
                        // The empty view shows whenever the list has no rows, for example when the
                        // stop has no services or the parse failed.
                        lview.setEmptyView(findViewById(R.id.emptyElement));

                        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long viewId) {

                                try {
                                    // The bus number is read from the row's own view, so the row
                                    // position is not needed.
                                    String bus = ((TextView) view.findViewById(R.id.bus_no)).getText().toString();

                                    refreshListItem(bus, view);

                                }
                                catch(Exception e){
                                    Log.d("robert","error:"+e.toString());
                                }

                            }
                        });

                        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                                // The message carries the service number and the first two arrival
                                // times. The third time is left out.
                                String smsMessage = "";
                                TextView busno = view.findViewById(R.id.bus_no);
                                smsMessage += "Bus No: " + busno.getText() + NEW_LINE;
                                TextView arrTime = view.findViewById(R.id.arr_time);
                                smsMessage += "Next Arrival Time: " + arrTime.getText() + NEW_LINE;
                                TextView subTime = view.findViewById(R.id.sub_time);
                                smsMessage += "Next Arrival Time: " + subTime.getText();
                                sendSMS(smsMessage);

                                // Returning true consumes the long press, so the normal click
                                // handler does not also fire.
                                return true;
                            }

                        });

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Log.d(TAG, "Error: " + error.getMessage());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accept","application/json");
                headers.put("AccountKey", "YOUR_ACCOUNT_KEY");
                headers.put("UniqueUserID", "YOUR_UNIQUE_USER_ID");
                return headers;
            }
        };
        // Volley delivers the response and error callbacks on the main thread, so the listeners
        // can touch views directly.
        RobSingleton.getInstance(MainActivity.this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Asks the same stop, taken from bs, for one service only, and updates the tapped row in
     * place.
     */
    protected void refreshListItem(String targetBusNo, final View view) {
        url = String.format("http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2"
                + "?BusStopCode=%1$s&ServiceNo=%2$s", bs, targetBusNo);

        JsonObjectRequest jsObjRequest2 = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Parsing goes into serviceList2 so that the list behind the adapter is
                        // not cleared.
                        parseJson(response.toString(), ITEM_FLAG);

                        String newarr="";
                        String newsub="";
                        String newsub2="";

                        // If several services come back, the values of the last one win. If none
                        // come back, all three times become empty strings.
                        for (int j = 0; j < serviceList2.size(); j++) {
                            HashMap<String, String> tmpData = serviceList2.get(j);
                            Set<String> key = tmpData.keySet();
                            for (String hmKey : key) {
                                // hmKey is a key of the hashmap
                                String hmData = tmpData.get(hmKey);
                                // hmData is a value of the hashmap
                                if (hmKey.equals(TAG_EST_ARR))
                                    newarr = hmData;
                                if (hmKey.equals(TAG_EST_ARR2))
                                    newsub = hmData;
                                if (hmKey.equals(TAG_EST_ARR3))
                                    newsub2 = hmData;
                            }

                        }
                        // Only the row's views change, not serviceList. When the adapter rebinds
                        // this row, it shows the values from the last full lookup again.
                        TextView newTVBus = view.findViewById(R.id.bus_no);
                        TextView newTVarr = view.findViewById(R.id.arr_time);
                        TextView newTVSt = view.findViewById(R.id.sub_time);
                        TextView newTVSt2 = view.findViewById(R.id.sub_time2);

                        newTVBus.setText(targetBusNo);
                        newTVarr.setText(newarr);
                        newTVSt.setText(newsub);
                        newTVSt2.setText(newsub2);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Log.d(TAG, "Error: " + error.getMessage());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accept","application/json");
                headers.put("AccountKey", "YOUR_ACCOUNT_KEY");
                headers.put("UniqueUserID", "YOUR_UNIQUE_USER_ID");
                return headers;
            }
        };
        RobSingleton.getInstance(MainActivity.this).addToRequestQueue(jsObjRequest2);
    }

    /**
     * Opens the user's messaging app with the text prefilled. The user still has to send it.
     */
    protected void sendSMS(String smsbody) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // From KitKat on, an smsto: URI with a fixed recipient limits the chooser to SMS apps.
            intent.setData(Uri.parse("smsto:" + Uri.encode("0123")));
            intent.putExtra("sms_body", smsbody);
            try {
                startActivity(intent);
                Log.d("mysms", "Finished sending SMS...");
            }
            catch (ActivityNotFoundException ex) {
                Log.d("mysms", ex.toString());
            }
        } else {
            // Before KitKat, the older mms-sms view intent is used instead.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", "phoneNumber");
            sendIntent.putExtra("sms_body", smsbody);
            startActivity(sendIntent);
        }

    }

    /**
     * Fills serviceList or serviceList2, chosen by listIND, with one map per service. Each map
     * holds the service number and three arrival texts from diffMinutes. The chosen list is
     * cleared first. If a JSONException occurs midway, for example a missing NextBus object, the
     * services added before it stay in the list. The return value is always null.
     */
    protected Void parseJson(String strJson, String listIND) {

            if (strJson != null) {
                try {
                    JSONObject jsonObj = new JSONObject(strJson);
                    // Any flag other than LIST_FLAG selects serviceList2.
                    if (listIND.equals(LIST_FLAG)) {
                        serviceList.clear();
                    } else {
                        serviceList2.clear();
                    }

                    // services is a field, so it still holds the last parsed array after this
                    // method returns.
                    services = jsonObj.getJSONArray(TAG_SERVICES);


                    for (int i = 0; i < services.length(); i++) {
                        JSONObject c = services.getJSONObject(i);
                        String serviceno = c.getString(TAG_SERVICENO);

                        JSONObject nextbus = c.getJSONObject(TAG_NEXTBUS);
                        // An EstimatedArrival that is an empty string becomes "NA" through
                        // diffMinutes.
                        String estarr = diffMinutes(nextbus.getString(TAG_EST_ARR));

                        JSONObject subbus = c.getJSONObject(TAG_SUBBUS);
                        String estarr2 = diffMinutes(subbus.getString(TAG_EST_ARR));

                        JSONObject subbus2 = c.getJSONObject(TAG_SUBBUS2);
                        String estarr3 = diffMinutes(subbus2.getString(TAG_EST_ARR));

                        HashMap<String, String> service = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        service.put(TAG_SERVICENO, serviceno);
                        service.put(TAG_EST_ARR, estarr);
                        service.put(TAG_EST_ARR2, estarr2);
                        service.put(TAG_EST_ARR3, estarr3);

                        // adding service to service list
                        if (listIND.equals(LIST_FLAG)) {
                            serviceList.add(service);
                        } else {
                            serviceList2.add(service);

                        }
                    }
                } catch (final JSONException e) {
                    Log.e("roberror", e.toString());
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");

        }

        if (listIND.equals(LIST_FLAG)) {
            for (int j = 0; j < serviceList.size(); j++) {
                HashMap<String, String> tmpData = serviceList.get(j);
                Set<String> key = tmpData.keySet();
                for (String hmKey : key) {
                    // hmKey is a key of the hashmap
                    String hmData = tmpData.get(hmKey);
                    // hmData is a value of the hashmap
                }
            }
        }
        else {
            for (int j = 0; j < serviceList2.size(); j++) {
                HashMap<String, String> tmpData = serviceList2.get(j);
                Set<String> key = tmpData.keySet();
                for (String hmKey : key) {
                    // hmKey is a key of the hashmap
                    String hmData = tmpData.get(hmKey);
                    // hmData is a value of the hashmap
                }
            }
        }

        return null;
    }

}
