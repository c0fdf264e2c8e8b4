/*
 * Shown when a ZarinPal payment for VIP membership returns to the app with a Uri. It verifies the
 * payment and shows success with the reference id, or failure. On success it logs a "revenue"
 * analytics event and asks G to make the stored user VIP.
 */
package ngo82.ir.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zarinpal.ewallets.purchase.ZarinPal;

import ngo82.ir.G;
import ngo82.ir.R;

import org.json.JSONException;

public class activity_payment_vip_user extends AppCompatActivity {
    ProgressDialog dialog;
    TextView serverstatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_vip_user);
        dialog = new ProgressDialog(this);

        final TextView status = findViewById(R.id.status);
        status.setTypeface(G.tf);
        final TextView refnumber = findViewById(R.id.refnumber);
        refnumber.setTypeface(G.tf);
        serverstatus = findViewById(R.id.serverstatus);
        serverstatus.setTypeface(G.tf);

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(view -> onBackPressed());


        // With no intent data nothing is verified and the screen keeps its layout defaults.
        final Uri uri = getIntent().getData();
        if (uri != null) {
            ZarinPal purchase = ZarinPal.getPurchase(this);
            purchase.verificationPayment(uri, (isPaymentSuccess, refID, paymentRequest) -> {
                if (isPaymentSuccess) {
                    //log analytics
                    FirebaseAnalytics.getInstance(G.context).logEvent("revenue", null);
                    status.setText(R.string.success_payment);
                    refnumber.setText(getString(R.string.refid) + refID);

                    try {
                        // The user id falls back to "" when none is stored, and a JSONException
                        // from the helper is only printed.
                        G.connect_for_making_user_vip(this,G.user_id.getString("user_id",""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // On failure nothing is sent to the server; only the labels change.
                    status.setText(R.string.faild_payment);
                    refnumber.setVisibility(View.GONE);

                }
            });
        }
    }
}
