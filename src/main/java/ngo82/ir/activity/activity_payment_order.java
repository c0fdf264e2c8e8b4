/*
 * Shown when a ZarinPal payment returns to the app with a Uri. It verifies the payment, shows the
 * result and reference number, and then updates the store order's status over the store's REST
 * API. The order id is the first path segment of that Uri. A non-cancelable progress dialog stays
 * up until the server answers or fails, and the server's reported status is then shown.
 */
package ngo82.ir.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zarinpal.ewallets.purchase.ZarinPal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ngo82.ir.G;
import ngo82.ir.R;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_payment_order extends AppCompatActivity {
    ProgressDialog progressDialog;
    TextView serverstatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_vip_user);
        progressDialog = new ProgressDialog(this);

        final TextView status = findViewById(R.id.status);
        status.setTypeface(G.tf);
        final TextView refnumber = findViewById(R.id.refnumber);
        refnumber.setTypeface(G.tf);
        serverstatus = findViewById(R.id.serverstatus);
        serverstatus.setTypeface(G.tf);

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(view -> onBackPressed());


        // With no intent data nothing is verified and the labels stay as laid out.
        final Uri uri = getIntent().getData();
        if (uri != null) {
            ZarinPal purchase = ZarinPal.getPurchase(this);
            purchase.verificationPayment(uri, (isPaymentSuccess, refID, paymentRequest) -> {
                if (isPaymentSuccess) {
                    status.setText(R.string.success_payment);
                    refnumber.setText("شماره تراکنش: " + refID);
                    // The first path segment is the order id, so a path of "/1234/..." updates
                    // order 1234; a non-numeric segment throws NumberFormatException.
                    connect_for_update_order(Integer.parseInt(uri.getPathSegments().get(0)),"completed", refID, paymentRequest.getAmount());

                } else {
                    status.setText(R.string.faild_payment);
                    refnumber.setVisibility(View.GONE);
                    connect_for_update_order(Integer.parseInt(uri.getPathSegments().get(0)),"failed", "", 0L);
                }
            });
        }
    }

    /**
     * Sends a PUT with the body {"status": status}. The consumer key and secret come from
     * preferences and are URL-encoded into the query string, and both listeners dismiss the
     * dialog.
     */
    private void connect_for_update_order(final Integer id, String status, String txn_id, Long total) {
        // Not cancelable, so the user cannot leave the dialog before the request ends.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.ordering));
        progressDialog.show();
        
        RequestQueue queue = G.requestQueue;
        JSONObject data = new JSONObject();
        try {
            data.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(new JsonObjectRequest(Request.Method.PUT, "https://server.example/wp-json/wc/v3/orders/" + id
                + "?consumer_key=" + encodeUrl(G.ConsumerKey.getString("ConsumerKey", ""))
                + "&consumer_secret=" + encodeUrl(G.ConsumerSecret.getString("ConsumerSecret", "")), data,
                response -> {
                    progressDialog.dismiss();
                    // optString returns "" when the response has no status field.
                    serverstatus.setText(response.optString("status"));
                }, error -> {
            progressDialog.dismiss();
            serverstatus.setText(R.string.error_in_connecting);
        }));
    }

    private void connect_for_add_order_note(Integer integer, String s) {
    }

    /**
     * Form-encodes the value as UTF-8, so "a b&c" becomes "a+b%26c". UTF-8 is always supported, so
     * the fallback result "" would only come from the catch.
     */
    private String encodeUrl(String url) {
        String encoded= "";

        try {
            encoded = URLEncoder.encode(url,"UTF-8");
            Log.d("Encodeurl" , encoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encoded;
    }
}
