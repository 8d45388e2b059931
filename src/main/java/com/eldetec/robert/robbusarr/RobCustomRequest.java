/*
 * Volley request that decodes the response body with the charset named in its headers and parses
 * it as a JSON object. A successful result goes to the given listener, and a decoding or parsing
 * failure goes to the error listener as a ParseError. The params map is returned from getParams,
 * which Volley uses to build the body only for methods that send one, such as POST.
 */
package com.eldetec.robert.robbusarr;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RobCustomRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public RobCustomRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> reponseListener,
                              Response.ErrorListener errorListener) {
        // This constructor always uses GET, so Volley sends no body built from params.
        super(Method.GET, url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    public RobCustomRequest(int method, String url, Map<String, String> params,
                            Response.Listener<JSONObject> reponseListener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        // A null or empty map makes Volley send no body.
        return params;
    };

    @Override
    protected Response<JSONObject> parseNetworkResponse(
            NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // If the Content-Type header names no charset, Volley's parseCharset falls back to
            // ISO-8859-1.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // parseCacheHeaders uses the response headers to decide how long Volley may cache this
            // result.
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures reach the error listener, not the listener.
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this on its delivery thread, which is the main thread by default.
        listener.onResponse(response);
    }

}
