/*
 * Fetches the app's general settings with one GET request and copies each returned field into its
 * own SharedPreferences handle on G, writing through that handle's editor with apply(). The
 * constructor does all the work: it clears the shared Volley cache, builds the URL with a key
 * value from G.generateHashWithHmac256, queues the request and returns before any reply arrives.
 * The success listener copies the values in a fixed order. Nothing else in the class keeps state,
 * and a failed request leaves whatever was stored before.
 */
package ngo82.ir.connect;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.G;

import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_general_setting {

    /**
     * Constructing the object is the whole call. No field keeps the request, so a caller cannot
     * cancel it or learn how it ended.
     */
    public connect_for_general_setting() {

        RequestQueue requestQueue = G.requestQueue;
        // Empties the shared queue's response cache, so this GET cannot be answered from a stored
        // copy. It also drops cached entries for every other request that uses the same queue.
        requestQueue.getCache().clear();

        // GET with a null body. The only parameter is key, appended to the URL as the value
        // G.generateHashWithHmac256 returns for the fixed action text get_general_setting.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://server.example/wp-json/wp/v2/application/settings/general?key=" + G.generateHashWithHmac256("get_general_setting", "HMAC_SECRET_PLACEHOLDER"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {

                            // Each getString throws JSONException on a missing key, and all the
                            // writes share one try block, so the first absent field stops the
                            // copying. Fields before it are already applied, and those after it,
                            // including the isCafebazzar write, keep their old values. For
                            // example, a reply without hashtom3 stores MerchantID through hashtom2
                            // only.
                            G.MerchantID.edit().putString("MerchantID", object.getString("MerchantID")).apply();
                            G.ConsumerSecret.edit().putString("ConsumerSecret", object.getString("ConsumerSecret")).apply();
                            G.ConsumerKey.edit().putString("ConsumerKey", object.getString("ConsumerKey")).apply();
                            G.VipAmount.edit().putString("VipAmount", object.getString("VipAmount")).apply();
                            // nohom, hashtom, haftom and sheshom each come as eight keys numbered
                            // 1 to 8. Each is saved under the same name it has in the JSON.
                            G.nohom1.edit().putString("nohom1", object.getString("nohom1")).apply();
                            G.nohom2.edit().putString("nohom2", object.getString("nohom2")).apply();
                            G.nohom3.edit().putString("nohom3", object.getString("nohom3")).apply();
                            G.nohom4.edit().putString("nohom4", object.getString("nohom4")).apply();
                            G.nohom5.edit().putString("nohom5", object.getString("nohom5")).apply();
                            G.nohom6.edit().putString("nohom6", object.getString("nohom6")).apply();
                            G.nohom7.edit().putString("nohom7", object.getString("nohom7")).apply();
                            G.nohom8.edit().putString("nohom8", object.getString("nohom8")).apply();
                            G.hashtom1.edit().putString("hashtom1", object.getString("hashtom1")).apply();
                            G.hashtom2.edit().putString("hashtom2", object.getString("hashtom2")).apply();
                            G.hashtom3.edit().putString("hashtom3", object.getString("hashtom3")).apply();
                            G.hashtom4.edit().putString("hashtom4", object.getString("hashtom4")).apply();
                            G.hashtom5.edit().putString("hashtom5", object.getString("hashtom5")).apply();
                            G.hashtom6.edit().putString("hashtom6", object.getString("hashtom6")).apply();
                            G.hashtom7.edit().putString("hashtom7", object.getString("hashtom7")).apply();
                            G.hashtom8.edit().putString("hashtom8", object.getString("hashtom8")).apply();

                            G.haftom1.edit().putString("haftom1", object.getString("haftom1")).apply();
                            G.haftom2.edit().putString("haftom2", object.getString("haftom2")).apply();
                            G.haftom3.edit().putString("haftom3", object.getString("haftom3")).apply();
                            G.haftom4.edit().putString("haftom4", object.getString("haftom4")).apply();
                            G.haftom5.edit().putString("haftom5", object.getString("haftom5")).apply();
                            G.haftom6.edit().putString("haftom6", object.getString("haftom6")).apply();
                            G.haftom7.edit().putString("haftom7", object.getString("haftom7")).apply();
                            G.haftom8.edit().putString("haftom8", object.getString("haftom8")).apply();

                            G.sheshom1.edit().putString("sheshom1", object.getString("sheshom1")).apply();
                            G.sheshom2.edit().putString("sheshom2", object.getString("sheshom2")).apply();
                            G.sheshom3.edit().putString("sheshom3", object.getString("sheshom3")).apply();
                            G.sheshom4.edit().putString("sheshom4", object.getString("sheshom4")).apply();
                            G.sheshom5.edit().putString("sheshom5", object.getString("sheshom5")).apply();
                            G.sheshom6.edit().putString("sheshom6", object.getString("sheshom6")).apply();
                            G.sheshom7.edit().putString("sheshom7", object.getString("sheshom7")).apply();
                            G.sheshom8.edit().putString("sheshom8", object.getString("sheshom8")).apply();

                            // Here the JSON names differ from the stored ones: mobile, address and
                            // email are saved as mobile_contact_us, address_contact_us and
                            // email_contact_us.
                            G.mobile_contact_us.edit().putString("mobile_contact_us", object.getString("mobile")).apply();
                            G.address_contact_us.edit().putString("address_contact_us", object.getString("address")).apply();
                            G.email_contact_us.edit().putString("email_contact_us", object.getString("email")).apply();

                            G.help.edit().putString("help", object.getString("help")).apply();
                            G.suggest_msg.edit().putString("suggest_msg", object.getString("suggest_msg")).apply();

                            // This flag does not come from the reply. A fully parsed reply always
                            // stores false, while an incomplete one never reaches this line.
                            G.isCafebazzar.edit().putBoolean("isCafebazzar", false).apply();

                        } catch (JSONException e) {
                            // A parse failure is only printed. The user sees nothing and no new
                            // request is made.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Network and HTTP failures are ignored, so the previously saved settings stay in
            // place.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };

        // 15000 ms first timeout, one retry, multiplier 1.0. On a retry Volley adds timeout times
        // multiplier to the timeout, so the second attempt waits 30000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000, 1, 1.0f));
        // Queuing sends the request on Volley's worker threads, and the listeners above run later
        // on the main thread.
        requestQueue.add(jsonObjectRequest);
    }

}
