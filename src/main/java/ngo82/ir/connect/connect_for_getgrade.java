/*
 * Sends the chosen grade for the stored user in a POST. After a successful reply it saves that
 * grade locally and starts the app version check. A non-cancelable progress dialog covers the wait
 * and is dismissed in both listeners. The reply body is never read, so any reply Volley parses as
 * a JSON object counts as success.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;

import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_getgrade {

    public Activity activity;
    public ProgressDialog dialog;

    /**
     * versioncode is not used here except to pass it to connect_for_update_version, which compares
     * it with the server's version_id.
     */
    public connect_for_getgrade(String param_grade, Activity activity, Integer versioncode) {

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        RequestQueue requestQueue = G.requestQueue;
        requestQueue.getCache().clear();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("grade", param_grade);
            jsonBody.put("key", G.generateHashWithHmac256("users", "HMAC_SECRET_PLACEHOLDER"));
            // user_id falls back to an empty string when none has been stored, as
            // connect_for_login_volley writes it only after a full login.
            jsonBody.put("user_id", G.user_id.getString("user_id", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://server.example/wp-json/wp/v3/users/getgrade", jsonBody,
                response -> {
                    // Both the version check and the grade write happen only on success, so a
                    // failed request keeps the old grade and skips the version check.
                    dialog.dismiss();
                    new connect_for_update_version(activity, versioncode);
                    SharedPreferences.Editor set_grade = G.grade.edit();
                    set_grade.putString("grade", param_grade);
                    set_grade.apply();

                }, error -> {
            // On failure the dialog closes and a connection-error toast appears. There is no retry
            // beyond the single one in the retry policy.
            dialog.dismiss();
            new CustomToast(activity.getString(R.string.error_in_connecting));

        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }
}
