/*
 * Checks the saved user token with the server when the object is built, then decides which screen
 * the calling activity goes to. The constructor builds a JSON body from the stored token and a
 * value computed by G.generateHashWithHmac256, then posts it through the shared Volley queue. A
 * success, or any error other than an HTTP 403 that has a body, opens activity_main and finishes
 * the caller. A 403 wipes the stored login data and relaunches the app from its launcher intent.
 * The public activity field is never assigned; the callbacks use the constructor parameter
 * instead.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.activity.activity_main;

import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_checktoken {
    public Activity activity;

    public connect_for_checktoken(final Activity activity) {
        RequestQueue queue = G.requestQueue;
        // Clearing the cache of the shared queue means no cached response can answer this check,
        // and it also empties the cache for every other request on G.requestQueue.
        queue.getCache().clear();
        final JSONObject jsonBody = new JSONObject();
        try {
            // A missing token is sent as an empty string. A JSONException here is only logged, and
            // the request still goes out with whatever fields were set.
            jsonBody.put("user_token", G.token.getString("token", ""));
            jsonBody.put("key", G.generateHashWithHmac256("users", "HMAC_KEY_PLACEHOLDER"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://site.example/wp-json/wp/v3/users/getuserfromtoken", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonobject) {
                activity.startActivity(new Intent(activity, activity_main.class));
                activity.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a response with a body is inspected for a status code. Timeouts and
                // no-network errors fall to the last else and are routed like a success, so an
                // offline user is not logged out.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    if (error.networkResponse.statusCode == 403) {
                        new CustomToast(activity.getString(R.string.login_again));
                        G.SharedDeletor(activity);
                        // finishAffinity closes this activity and the ones below it in the task
                        // that share its affinity, before the launcher intent starts the app again
                        // with cleared login state.
                        activity.finishAffinity();
                        Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        // if Intent is null, then you can not restart your application
                        activity.startActivity(intent);
                    } else {
                        activity.startActivity(new Intent(activity, activity_main.class));
                        activity.finish();
                    }
                } else {
                    activity.startActivity(new Intent(activity, activity_main.class));
                    activity.finish();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // The timeout is 15 seconds, with Volley's default retry count and backoff, so the routing
        // decision can wait at least that long per attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }
}
