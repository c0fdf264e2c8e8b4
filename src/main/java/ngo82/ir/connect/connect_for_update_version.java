/*
 * Checks the server's latest app version and shows an update dialog when that version is newer
 * than versioncode. Every path then starts connect_for_checktoken, either directly or when the
 * dialog is dismissed. Each successful reply builds the dialog from dialog_update before the JSON
 * is parsed. The dialog is sized to the screen width and holds the description and a button that
 * opens the update link. A forced update removes the close icon and makes the dialog
 * non-cancelable.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.G;
import ngo82.ir.R;

import org.json.JSONException;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class connect_for_update_version {

    public connect_for_update_version(Activity activity, Integer versioncode) {

        RequestQueue requestQueue = G.requestQueue;
        requestQueue.getCache().clear();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://server.example/wp-json/wp/v2/application/settings/version?key=" + G.generateHashWithHmac256("get_version_setting", "HMAC_SECRET_PLACEHOLDER"), null,
                response -> {

                    // The dialog is built before parsing so its listeners can be attached. If
                    // parsing fails it is never shown, so its dismiss listener never fires and the
                    // catch starts the token check instead.
                    final Dialog dialog = new Dialog(activity);

                    // Android requires requestFeature to run before setContentView, and throws if
                    // it comes after.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_update);

                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;

                    ConstraintLayout main_content = dialog.findViewById(R.id.main_content);
                    ViewGroup.LayoutParams main_params = main_content.getLayoutParams();
                    // dialog takes 90% of the screen width
                    main_params.width = width * 9 / 10;
                    main_content.setLayoutParams(main_params);

                    TextView app_bar_title = dialog.findViewById(R.id.app_bar_title);
                    ImageView close = dialog.findViewById(R.id.close);
                    TextView title = dialog.findViewById(R.id.title);
                    HtmlTextView properties = dialog.findViewById(R.id.properties);
                    Button btn_grade = dialog.findViewById(R.id.btn_grade);

                    app_bar_title.setTypeface(G.tf_bold);
                    app_bar_title.setText(G.Eng2FaForString(activity.getString(R.string.new_version)));

                    title.setTypeface(G.tf_bold);
                    properties.setTypeface(G.tf);
                    btn_grade.setTypeface(G.tf);

                    close.setOnClickListener(view -> dialog.dismiss());
                    // The token check on the update path waits for this dismissal, so a forced
                    // dialog that is never dismissed never reaches it.
                    dialog.setOnDismissListener(dialog1 -> {
                        new connect_for_checktoken(activity);
                    });
                    try {
                        Integer version = response.getInt("version_id");
                        String description = response.getString("description");
                        String url = response.getString("update_link");
                        boolean forcing = response.getBoolean("force");
                        // All four fields are read before this test, so one missing field skips
                        // the dialog. For example, versioncode 12 with version_id 13 shows the
                        // dialog, and version_id 12 or lower goes straight to the token check. A
                        // finishing activity also skips the dialog.
                        if (version > versioncode && !activity.isFinishing()) {
                            dialog.show();//show dialog
                            if (forcing) {
                                // With force set, back and outside touches cannot close the dialog
                                // and the close icon is gone. The dialog stays open while the user
                                // follows the update button.
                                dialog.setCancelable(false);
                                close.setVisibility(View.GONE);
                            }
                        } else {
                            new connect_for_checktoken(activity);
                        }
                        // A description of five characters or fewer, such as an empty string,
                        // hides both the heading and the HTML view. Longer ones are rendered as
                        // HTML, with images fetched through HtmlHttpImageGetter.
                        if (description.length() > 5) {
                            properties.setHtml(description, new HtmlHttpImageGetter(properties));
                        } else {
                            properties.setVisibility(View.GONE);
                            title.setVisibility(View.GONE);
                        }

                        // The button opens update_link with ACTION_VIEW and leaves the dialog
                        // open.
                        btn_grade.setOnClickListener(view -> {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                        });


                    } catch (JSONException e) {
                        e.printStackTrace();
                        new connect_for_checktoken(activity);
                    }
                }, error -> {
            // A failed request still moves on to the token check, so a failed version check does
            // not stop the flow.
            new connect_for_checktoken(activity);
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
