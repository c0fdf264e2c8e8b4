/*
 * Signs the user in with a mobile number and a one-time code. The get-code button validates the
 * number and hands the views it may change to connect_for_send_otp. The login button only checks
 * that a code was entered, then passes number, code and this activity to connect_for_login_volley.
 * Each attempt and each call tap is logged as a Firebase Analytics event. validatePhone and
 * validateOtp share requestFocus to move focus to the bad field.
 */
package ngo82.ir.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import ngo82.ir.CustomTextInputLayout;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.activity_help;
import ngo82.ir.connect.connect_for_login_volley;
import ngo82.ir.connect.connect_for_send_otp;

public class activity_sign_up extends AppCompatActivity {
    /**
     * Kept as fields so the validators and click handlers read the same views.
     */
    private EditText input_phone, input_otp;
    private CustomTextInputLayout input_layout_phone, input_layout_otp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        TextView msg = findViewById(R.id.msg);
        msg.setTypeface(G.tf);

        TextView title = findViewById(R.id.app_bar_title);
        title.setText("\u062b\u0628\u062a \u0646\u0627\u0645 \u0648 \u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646");
        title.setTypeface(G.tf);

        // The keyboard starts hidden; requestFocus switches it to always visible after a failed
        // check.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        input_layout_phone = findViewById(R.id.input_layout_phone);
        input_layout_phone.setTypeface(G.tf);

        input_phone = findViewById(R.id.input_phone);
        input_phone.setTypeface(G.tf);

        input_layout_otp = findViewById(R.id.input_layout_otp);
        input_layout_otp.setTypeface(G.tf);

        input_otp = findViewById(R.id.input_otp);
        input_otp.setTypeface(G.tf);

        TextView count_time = findViewById(R.id.counttime);
        count_time.setTypeface(G.tf);

        Button login = findViewById(R.id.btnlogin);
        login.setTypeface(G.tf);
        login.setOnClickListener(v -> {
            // Login runs only validateOtp; the number is sent as typed, without validatePhone.
            if (validateOtp()) {
                new connect_for_login_volley
                        (
                                input_phone.getText().toString(),
                                input_otp.getText().toString(),
                                activity_sign_up.this
                        );
                // Logged after the request object is created, whatever its outcome, with no
                // parameters.
                FirebaseAnalytics.getInstance(G.context).logEvent("try_login", null);
            }
        });
        Button help = findViewById(R.id.btn_help);
        help.setTypeface(G.tf);
        help.setOnClickListener(v -> startActivity(new Intent(activity_sign_up.this, activity_help.class)));

        Button btngetotp = findViewById(R.id.btn_get_otp);
        btngetotp.setTypeface(G.tf);
        btngetotp.setOnClickListener(v -> {
            if (validatePhone()) {
                // Receives the timer text, message, phone input, both input layouts and both
                // buttons; this activity keeps no reference to the request.
                new connect_for_send_otp(
                        count_time,
                        msg,
                        input_phone,
                        input_layout_phone,
                        input_layout_otp,
                        btngetotp,
                        login
                        , activity_sign_up.this
                );
                FirebaseAnalytics.getInstance(G.context).logEvent("try_send_otp", null);
            }
        });

        Button call = findViewById(R.id.call);
        call.setTypeface(G.tf);
        call.setOnClickListener(views -> {
            FirebaseAnalytics.getInstance(G.context).logEvent("call", null);
            // The stored contact number is used when saved, otherwise the default. ACTION_DIAL
            // with a tel: URI only fills in the dialer and places no call.
            String uri = "tel:" + G.mobile_contact_us.getString("mobile_contact_us", "02100000000");
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        });
    }

    /**
     * Checks run in order and stop at the first failure: blank after trimming, fewer than 11
     * characters, then not starting with "09". "0912345678" has 10 characters and fails on length;
     * "08123456789" passes length but fails the prefix. Length uses untrimmed text, so spaces
     * count.
     */
    private boolean validatePhone() {
        if (input_phone.getText().toString().trim().isEmpty()) {
            input_layout_phone.setError(getString(R.string.enter_mobile));
            input_layout_phone.setTypeface(G.tf);
            requestFocus(input_phone);
            return false;
        } else if (input_phone.getText().toString().length() < 11) {
            input_layout_phone.setError("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f.");
            input_layout_phone.setTypeface(G.tf);
            requestFocus(input_phone);
            return false;
        } else if (!input_phone.getText().toString().startsWith("09")) {
            input_layout_phone.setError("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f.");
            input_layout_phone.setTypeface(G.tf);
            requestFocus(input_phone);
            return false;
        } else {
            // The previous error is cleared only when all three checks pass.
            input_layout_phone.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only emptiness after trimming is checked; length and digits are not checked here.
     */
    private boolean validateOtp() {
        if (input_otp.getText().toString().trim().isEmpty()) {
            input_layout_otp.setError("\u06a9\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.");
            input_layout_otp.setTypeface(G.tf);
            requestFocus(input_otp);
            return false;
        }
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when focus actually moved to the view.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

}
