/*
 * Logs a user in by posting the mobile number and one-time code. On a successful reply it copies
 * the returned profile into G's SharedPreferences handles, records analytics and restarts the app
 * from its launch activity. The constructor shows a blocking progress dialog, queues the request
 * and returns, and the listeners do the rest. The reply's success flag picks the path: true stores
 * the session, false shows the server's msg text.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;

import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_login_volley {

    public Activity activity;
    public ProgressDialog dialog;
    public connect_for_login_volley(String mobileno, String otp, Activity activity) {

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        RequestQueue requestQueue = G.requestQueue;
        requestQueue.getCache().clear();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobileNo", mobileno);
            jsonBody.put("otp", otp);
            // key is the value G.generateHashWithHmac256 returns for the action text users, the
            // same one the code-sending and grade requests use.
            jsonBody.put("key", G.generateHashWithHmac256("users", "HMAC_SECRET_PLACEHOLDER"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://server.example/wp-json/wp/v3/users/mobilelogin", jsonBody,
                response -> {

                    try {
                        dialog.dismiss();
                        // data is read before the success check, so a reply without data throws,
                        // the catch prints it, and the user sees no message once the dialog
                        // closes. The else branch also needs data for its msg.
                        final JSONObject data = response.getJSONObject("data");
                        // Every field below is read with a typed getter inside one try block, so a
                        // missing or mistyped field stops the sequence part-way. Earlier values
                        // are saved, later ones such as the login flags are not, and no restart
                        // happens.
                        if (response.getBoolean("success")) {
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(G.context);
                            firebaseAnalytics.logEvent("success_login", null);

                            SharedPreferences.Editor set_username = G.username.edit();
                            set_username.putString("username", data.getString("username"));
                            set_username.apply();

                            FirebaseAnalytics.getInstance(G.context).setUserProperty("username", data.getString("username"));

                            SharedPreferences.Editor set_token = G.token.edit();
                            set_token.putString("token", data.getString("access_token"));
                            set_token.apply();

                            SharedPreferences.Editor set_user_email = G.user_email.edit();
                            set_user_email.putString("user_email", data.getString("user_email"));
                            set_user_email.apply();

                            SharedPreferences.Editor set_user_nicename = G.user_nicename.edit();
                            set_user_nicename.putString("user_nicename", data.getString("user_nicename"));
                            set_user_nicename.apply();

                            SharedPreferences.Editor set_user_display_name = G.user_display_name.edit();
                            set_user_display_name.putString("user_display_name", data.getString("user_display_name"));
                            set_user_display_name.apply();

                            SharedPreferences.Editor set_user_role = G.user_role.edit();
                            // user_role is read with get().toString(), so a non-string role such
                            // as an array is stored as its JSON text, for example ["subscriber"].
                            set_user_role.putString("user_role", data.get("user_role").toString());
                            set_user_role.apply();

                            SharedPreferences.Editor set_user_grade = G.grade.edit();
                            set_user_grade.putString("grade", data.getString("grade"));
                            set_user_grade.apply();

                            SharedPreferences.Editor set_user_first_name = G.first_name.edit();
                            set_user_first_name.putString("first_name", data.getString("first_name"));
                            set_user_first_name.apply();

                            SharedPreferences.Editor set_user_last_name = G.last_name.edit();
                            set_user_last_name.putString("last_name", data.getString("last_name"));
                            set_user_last_name.apply();

                            SharedPreferences.Editor set_user_mobile = G.mobile.edit();
                            set_user_mobile.putString("mobile", data.getString("mobile"));
                            set_user_mobile.apply();

                            SharedPreferences.Editor set_user_id = G.user_id.edit();
                            // user_id arrives as an int and is stored as its decimal string, so 42
                            // becomes "42". connect_for_getgrade reads it back under the same key.
                            set_user_id.putString("user_id", "" + data.getInt("user_id"));
                            set_user_id.apply();

                            FirebaseAnalytics.getInstance(G.context).setUserProperty("uid", "" + data.getInt("user_id"));

                            // The two login flags are written last, so they become true only when
                            // every profile field above was stored.
                            SharedPreferences.Editor set_is_login = G.is_login.edit();
                            set_is_login.putBoolean("is_login", true);
                            set_is_login.apply();

                            SharedPreferences.Editor set_is_login2 = G.is_login2.edit();
                            set_is_login2.putBoolean("is_login2", true);
                            set_is_login2.apply();

                            dialog.dismiss();
                            new CustomToast(activity.getString(R.string.success_login));

                            // finishAffinity closes this task's activities, then the package's
                            // launch intent starts the app again so it reloads with the stored
                            // session. CLEAR_TOP is added only when that intent exists.
                            activity.finishAffinity();
                            Intent intent = activity.getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }
                            activity.startActivity(intent);
                        } else {
                            new CustomToast(data.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    dialog.dismiss();
                    // HTTP and network failures show this fixed message, not any text from the
                    // server.
                    new CustomToast("خطا در بررسی کد");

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
