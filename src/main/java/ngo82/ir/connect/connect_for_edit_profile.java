/*
 * Sends the user's edited grade and names to the server as an authenticated PUT, behind a blocking
 * progress dialog. On success it stores the returned profile fields in their shared preferences
 * and restarts the app from its launch activity. A 403 clears stored data through G.SharedDeletor
 * and restarts the same way, while other failures only show a toast. The public fields keep the
 * activity and dialog reachable from the listeners.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;

import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_edit_profile {

    public Activity activity;
    public ProgressDialog dialog;

    public connect_for_edit_profile(final String grade, final String first_name, final String last_name, final Activity activity){

        this.activity = activity;

        JSONObject data = new JSONObject();
        try {

            data.put("grade", grade);
            data.put("first_name", first_name);
            data.put("last_name", last_name);
            // key is a hash from G.generateHashWithHmac256 over the fixed action name. If any put
            // throws, the request still goes out with the fields added so far.
            data.put("key", G.generateHashWithHmac256("edit_profile", "HMAC_SECRET_PLACEHOLDER"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        // Not cancelable, so the dialog stays up until one of the listeners below dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        RequestQueue queue = G.requestQueue;
        queue.getCache().clear();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(JsonObjectRequest.Method.PUT, "https://content-host.example/wp-json/wp/v2/users/edit", data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        new connect_for_general_setting();

                        dialog.dismiss();
                        new CustomToast(activity.getString(R.string.succsess_edit_profile));

                        try {
                            // Each field goes to its own preferences object, and the reads run in
                            // order inside one try. A missing field stops the rest: without
                            // "grade", the nicename and display name are saved, but grade and both
                            // names keep their old values.
                            G.user_nicename.edit().putString("user_nicename", response.getString("user_nicename")).apply();
                            G.user_display_name.edit().putString("user_display_name", response.getString("user_display_name")).apply();
                            G.grade.edit().putString("grade", response.getString("grade")).apply();
                            G.first_name.edit().putString("first_name", response.getString("first_name")).apply();
                            G.last_name.edit().putString("last_name", response.getString("last_name")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // finishAffinity closes this task's activities before the launch intent
                        // starts the app again; the null check only skips adding the flag.
                        activity.finishAffinity();
                        Intent refresh = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                        if (refresh != null) {
                            refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        activity.startActivity(refresh);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();

                // With no response or no body there is no status code to inspect, so only the
                // connection error is shown.
                if (error.networkResponse==null || error.networkResponse.data==null) {

                    new CustomToast(activity.getString(R.string.error_in_connecting));

                }else{
                    // A 403 shows the login_again message, passes the activity to G.SharedDeletor,
                    // and then restarts the app the same way as on success.
                    if (error.networkResponse.statusCode==403){
                        new CustomToast(activity.getString(R.string.login_again));
                        G.SharedDeletor(activity);
                        activity.finishAffinity();
                        Intent refresh = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                        if (refresh != null) {
                            refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        activity.startActivity(refresh);
                    }else{
                        new CustomToast(activity.getString(R.string.error_in_connecting));
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // The token is read from G.token when Volley builds the headers, not when the
                // constructor runs.
                params.put("Authorization", "Bearer " + G.token.getString("token", ""));
                return params;
            }
        };

        // The first attempt waits 20000 ms and one retry follows; multiplier 1.0 gives that retry
        // 40000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(jsonObjectRequest);
    }
}
