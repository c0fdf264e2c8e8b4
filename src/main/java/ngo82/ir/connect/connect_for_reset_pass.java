/*
 * Requests a password reset for a username and shows a blocking progress dialog until the server
 * answers. On success it shows a confirmation toast and records the time under smstime. On failure
 * it matches the error body, if there is one, against known server messages to choose the toast.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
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

public class connect_for_reset_pass {
    public Activity activity;
    public ProgressDialog dialog;

    public connect_for_reset_pass(String username, Activity activity) {
        this.activity = activity;

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("username", username);
            jsonBody.put("key", G.generateHashWithHmac256("lost_password", "HMAC_SECRET_PLACEHOLDER"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        RequestQueue requestQueue = G.requestQueue;
        requestQueue.getCache().clear();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://server.example/wp-json/wp/v3/users/lostpassword", jsonBody,
                response -> {
                    dialog.dismiss();
                    new CustomToast(activity.getString(R.string.reset_pass_sms));

                    // The time is stored in epoch milliseconds from System.currentTimeMillis, and
                    // only after a successful reply.
                    G.smstime.edit().putLong("smstime", System.currentTimeMillis()).apply();

                }, error -> {
            dialog.dismiss();

            NetworkResponse response = error.networkResponse;
            // With no response body, as after a timeout or a lost connection, only the generic
            // connection message can be shown.
            if (response != null && response.data != null) {

                // The body is decoded with the platform default charset, and the checks are plain
                // substring matches. A body containing not found anywhere picks the wrong-phone
                // message before the SMS text is tested.
                String body = new String(response.data);
                if (body.contains("not found")) {
                    new CustomToast(activity.getString(R.string.wrong_phone_user));
                } else if (body.contains("Failed to send Reset Password sms")) {
                    new CustomToast("خطایی در ارسال پیامک رخ داده است. مچددا تلاش کنید.");
                } else {
                    new CustomToast(activity.getString(R.string.error_in_connecting));
                }
            } else {
                new CustomToast(activity.getString(R.string.error_in_connecting));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };

        // 15000 ms first timeout with one retry at multiplier 1.0, so the retry waits 30000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }
}
