/*
 * Asks the server to send a one-time code to the entered mobile number, then switches the login
 * form from the phone step to the code step and starts a resend countdown. The caller's views are
 * passed in and changed directly in the success listener. The phone field is hidden, the code
 * field and login button are shown, and the request button stays hidden until the countdown ends.
 * A reply code other than 1, or a failed request, leaves the form as it was and shows a toast.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.CustomTextInputLayout;
import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;

import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_send_otp {

    public Activity activity;
    public ProgressDialog dialog;

    public connect_for_send_otp(TextView counttime, TextView msg, EditText phone, CustomTextInputLayout input_layout_phone,
                                CustomTextInputLayout input_layout_otp, Button get_otp_Button, Button login, Activity activity) {

        this.activity = activity;

        // A one-element array lets the anonymous timer change the count, because a plain local
        // would have to be effectively final. It starts at 120, and each tick reads it and then
        // lowers it by one.
        final int[] seconds_left = {120};
        JSONObject jsonBody = new JSONObject();
        try {
            // The number is sent as typed in the field. It is not checked here before sending.
            jsonBody.put("mobileNo", phone.getText().toString());
            jsonBody.put("key", G.generateHashWithHmac256("users", "HMAC_SECRET_PLACEHOLDER"));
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
                "https://server.example/wp-json/wp/v3/users/mobileregister", jsonBody,
                response -> {
                    dialog.dismiss();

                    try {
                        // code is compared as text, so only a value whose string form is exactly 1
                        // counts as sent. A reply without code throws, and after the dialog closes
                        // nothing is shown.
                        if (response.getString("code").equals("1")) {

                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(G.context);
                            firebaseAnalytics.logEvent("success_send_otp", null);

                            input_layout_phone.setVisibility(View.GONE);
                            input_layout_otp.setVisibility(View.VISIBLE);
                            msg.setText(activity.getString(R.string.smsdescription));
                            // The label is changed before the button is hidden, so onFinish shows
                            // it again with its new text.
                            get_otp_Button.setText("ارسال مجدد کد");
                            get_otp_Button.setVisibility(View.GONE);
                            login.setVisibility(View.VISIBLE);
                            // 122000 ms in total with 1000 ms ticks. Each tick shows the count,
                            // then subtracts one, so the first tick shows 120, the next 119, and
                            // so on.
                            new CountDownTimer(122000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                    counttime.setVisibility(View.VISIBLE);
                                    counttime.setText(String.valueOf(seconds_left[0]));
                                    seconds_left[0] = seconds_left[0] - 1;
                                }

                                @Override
                                public void onFinish() {
                                    counttime.setVisibility(View.GONE);
                                    // Showing the button again is what lets the user ask for a new
                                    // code once the countdown ends.
                                    get_otp_Button.setVisibility(View.VISIBLE);
                                }
                            }.start();

                        } else {
                            new CustomToast("خطا در ارسال کد");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
            dialog.dismiss();
            new CustomToast(activity.getString(R.string.error_in_connecting));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                // This Content-Type has no charset. The retry policy allows 20000 ms, and the
                // single retry waits 40000 ms.
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }
}
