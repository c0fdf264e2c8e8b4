/*
 * Loads one post by id and fills a detail screen with it: the title, the HTML body, the featured
 * image, a share action, and either a PDF section or a purchase section. The constructor shows a
 * progress dialog. Online, it fetches the post through the shared Volley queue and stores the JSON
 * in the local content table. Offline, it reads the cached copy instead. Both paths pass the JSON
 * to showContent, which wires every view. Buttons set up there open or download a PDF, start an
 * in-app purchase through mHelper, or show a dialog that starts a ZarinPal payment. All views must
 * be passed in already inflated, because callbacks use them with no null checks.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zarinpal.ewallets.purchase.OnCallbackRequestPaymentListener;
import com.zarinpal.ewallets.purchase.PaymentRequest;
import com.zarinpal.ewallets.purchase.ZarinPal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ngo82.ir.CustomToast;
import ngo82.ir.Downloader2;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.bazar.IabHelper;
import ngo82.ir.bazar.IabResult;
import ngo82.ir.bazar.Purchase;
import ngo82.ir.myHttpManager;
import ngo82.ir.ourWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views to fill and the post id. Only the constructor fetches anything, so reloading the
 * post takes a new instance.
 */
public class connect_for_content_detail {

    private final CollapsingToolbarLayout toolbar_layout;
    private final WebView description;
    private final Activity activity;
    private final Integer id;
    private final ConstraintLayout vip_users, buy_pdf;
    private final TextView vip_users_txt, buy_pdf_txt;
    private final ImageView featured_media;
    private final ImageButton share;
    private final LinearLayout vip_users_btn, buy_pdf_btn;
    /**
     * The billing helper supplied by the caller. If it is null, the purchase button only writes a
     * debug log.
     */
    IabHelper mHelper;
    /** Picasso holds its targets weakly, so the share's target is kept here until the image loads. */
    private Target shareTarget;


    /**
     * The constructor does all of the work. isConnected picks the network or the cache. With no
     * connection and no open database, the dialog is dismissed and the views stay empty.
     */
    public connect_for_content_detail(final Activity activity, final Integer id, ImageView featured_media, CollapsingToolbarLayout toolbar_layout, WebView description, ImageButton share, ConstraintLayout vip_users, ConstraintLayout buy_pdf, LinearLayout vip_users_btn, LinearLayout buy_pdf_btn, TextView vip_users_txt, TextView buy_pdf_txt, Boolean isConnected, IabHelper mHelper) {
        this.description = description;
        this.featured_media = featured_media;
        this.toolbar_layout = toolbar_layout;
        this.activity = activity;
        this.share = share;
        this.id = id;
        this.vip_users = vip_users;
        this.buy_pdf = buy_pdf;
        this.vip_users_txt = vip_users_txt;
        this.buy_pdf_txt = buy_pdf_txt;
        this.vip_users_btn = vip_users_btn;
        this.buy_pdf_btn = buy_pdf_btn;
        this.mHelper = mHelper;
        // cv is filled in the success callback and inserted as a new row on every successful
        // fetch. No delete comes before the insert, so repeat visits can add several rows for the
        // same id.
        final ContentValues cv = new ContentValues();
        // The dialog is dismissed on every branch: after success, on error, and straight away in
        // both offline branches.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.connecting));
        dialog.show();
        if (isConnected) {
            RequestQueue queue = G.requestQueue;
            // Clearing the shared cache makes this GET return a fresh copy of the post instead of
            // a cached Volley response.
            queue.getCache().clear();
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, "https://site.example/wp-json/wp/v2/posts/" + id, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonobject) {
                    // showContent runs before the insert, so the screen fills even when G.database
                    // is null.
                    showContent(jsonobject);
                    dialog.dismiss();
                    cv.put("id", id);
                    cv.put("jsonobject", jsonobject.toString());
                    if (G.database != null) {
                        G.database.insert("content", null, cv);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        // A 403 is handled as in connect_for_checktoken: login data is wiped and
                        // the app is restarted. Any other failure only shows a connection-error
                        // toast and leaves the screen empty.
                        if (error.networkResponse.statusCode == 403) {
                            new CustomToast(activity.getString(R.string.login_again));
                            G.SharedDeletor(activity);
                            activity.finishAffinity();
                            Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }
                            // if Intent is null, then you can not restart your application
                            activity.startActivity(intent);
                        } else {
                            new CustomToast(activity.getString(R.string.error_in_connecting));
                        }
                    } else {
                        new CustomToast(activity.getString(R.string.error_in_connecting));
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    // The bearer token is added only when the is_login flag is set. Requests from
                    // users who are not logged in carry just the content-type header.
                    if (G.is_login.getBoolean("is_login", false)) {
                        headers.put("Authorization", "Bearer " + G.token.getString("token", ""));
                    }
                    return headers;
                }
            };
            // The timeout is 15 seconds, with Volley's default retries and backoff. The progress
            // dialog stays up until the last attempt succeeds or fails.
            req.setRetryPolicy(new DefaultRetryPolicy(
                    15000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(req);
        } else if (G.database != null) {
            dialog.dismiss();
            // The Integer id is joined into the query as a plain number, for example 57 gives
            // WHERE id=57.
            String select = "SELECT jsonobject FROM content WHERE id=" + id;
            String temp = null;
            Cursor c = G.database.rawQuery(select, null);
            if (c.getCount() > 0) {
                // If several rows share the id, the loop leaves temp holding the last row the
                // cursor returns.
                while (c.moveToNext()) {
                    temp = c.getString(c.getColumnIndex("jsonobject"));
                }
                try {
                    // A stored string that does not parse as JSON is only logged, and the screen
                    // stays empty.
                    JSONObject response = new JSONObject(temp);
                    showContent(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                new CustomToast(activity.getString(R.string.please_connect));
            }
            c.close();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Fills every view from one post object. If a key it reads is missing (title, content,
     * featured_media, download_link or product_id), a JSONException is thrown. That stops the rest
     * of the wiring, so views after that point are left unset.
     */
    private void showContent(final JSONObject response) {
        try {
            toolbar_layout.setTitle(G.Eng2FaForString(response.getString("title")));
            String content = response.getString("content");
            FirebaseAnalytics.getInstance(G.context).logEvent("content_detail", null);
            // isPurchased is optional. When it is present and false, the suggest_msg text is
            // appended after the body. When it is true or absent, the body is shown alone.
            if (!response.isNull("isPurchased")) {
                if (!response.getBoolean("isPurchased")) {
                    // With the bundled fonts folder as the base URL, relative URLs in the wrapped
                    // HTML, such as font references in the CSS, resolve to asset files.
                    description.loadDataWithBaseURL("file:///android_asset/fonts/", G.CssPish + content + G.suggest_msg.getString("suggest_msg", "") + G.CssPass, "text/html; charset=UTF-8", "UTF-8", "");
                } else {
                    description.loadDataWithBaseURL("file:///android_asset/fonts/", G.CssPish + content + G.CssPass, "text/html; charset=UTF-8", "UTF-8", "");
                }
            } else {
                description.loadDataWithBaseURL("file:///android_asset/fonts/", G.CssPish + content + G.CssPass, "text/html; charset=UTF-8", "UTF-8", "");
            }
            // The long-click handler consumes the event and long clicks are turned off, so the
            // WebView does not start text selection on the body.
            description.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            description.setLongClickable(false);
            description.setHapticFeedbackEnabled(false);
            description.setWebViewClient(new ourWebViewClient(activity));

            // The image fades out, and both Picasso callbacks fade it back in over 400 ms, so it
            // reappears even when the load fails.
            featured_media.animate().setDuration(400).alpha(0).start();
            Picasso.with(G.context).load(response.getString("featured_media")).noFade().into(featured_media, new Callback() {
                @Override
                public void onSuccess() {
                    featured_media.animate().setDuration(400).alpha(1).start();
                }

                @Override
                public void onError() {
                    featured_media.animate().setDuration(400).alpha(1).start();
                }
            });

            // The listener keeps the whole response. The share image is loaded through Picasso
            // when the button is tapped, not taken from the displayed view.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseAnalytics.getInstance(G.context).logEvent("share_content", null);
                    try {
                        shareImage(response.getString("featured_media"), G.context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            // پیدا کردن فایل در محل ذخیره شده
            final File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    G.getFileName(response.getString("download_link")));

            // A product_id of 0 means no section is shown. Otherwise, having a download_link
            // selects the PDF button, and not having one selects the VIP button. The pdf path
            // above is derived from download_link inside the public Downloads folder.
            if (response.getInt("product_id") != 0) {
                if (!response.isNull("download_link")) {
                    buy_pdf.setVisibility(View.VISIBLE);
                    buy_pdf_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // exists() is checked at tap time, so a download that finishes while
                            // the screen is open is opened on the next tap instead of fetched
                            // again.
                            if (pdf.exists()) {
                                try {
                                    G.openpdf(activity, pdf, response.getString("title"), response.getString("featured_media"), response.getInt("product_id"), 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    FirebaseAnalytics.getInstance(G.context).logEvent("download_pdf", null);
                                    // Downloader2 gets the same name that G.getFileName derives
                                    // for the pdf path, together with the title, image and product
                                    // id.
                                    new Downloader2(response.getString("download_link"), activity, G.getFileName(response.getString("download_link")), response.getString("featured_media"), response.getString("title"), response.getInt("product_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    buy_pdf_txt.setText(R.string.readpdf);
                    buy_pdf_txt.setTypeface(G.tf);
                } else {
                    vip_users.setVisibility(View.VISIBLE);
                    vip_users_txt.setText(R.string.vip_users);
                    vip_users_txt.setTypeface(G.tf);
                    vip_users_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FirebaseAnalytics.getInstance(G.context).logEvent("click_vip_btn", null);
                            // The isCafebazzar preference chooses the payment route. When it is
                            // true, the store purchase runs through mHelper. Otherwise a dialog
                            // leads to a ZarinPal payment.
                            if (G.isCafebazzar.getBoolean("isCafebazzar",false))
                            {
                                if (G.isAppAvailable()) {
                                    if (mHelper != null) {
                                        // The stored grade string is passed as the product to buy,
                                        // with 1001 as the request code for this flow.
                                        mHelper.launchPurchaseFlow(activity, G.grade.getString("grade", "") , 1001, new IabHelper.OnIabPurchaseFinishedListener() {
                                            @Override
                                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                                if (result.isSuccess()) {
                                                    try {
                                                        // On success, the server is asked to mark the stored
                                                        // user_id as VIP, and a revenue event is logged. Any
                                                        // other result shows a payment-error toast.
                                                        G.connect_for_making_user_vip(activity,G.user_id.getString("user_id",""));
                                                        FirebaseAnalytics.getInstance(G.context).logEvent("revenue", null);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    new CustomToast("خطا در پرداخت");
                                                }
                                            }
                                        });
                                    } else {
                                        // With no helper, the tap has no visible effect; only this
                                        // debug line is written.
                                        Log.d("Error", "mHelper is null");
                                    }
                                }
                                else
                                {
                                    // If G.isAppAvailable returns false, a toast is shown instead
                                    // of starting a purchase.
                                    new CustomToast("ایتدا اپلیکیشن کافه بازار را نصب کنید.");
                                }

                            }
                            else
                            {
                                final Dialog dialog_vip_users = new Dialog(activity);
                                dialog_vip_users.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                dialog_vip_users.setContentView(R.layout.vip_users_dialog);

                                TextView msg = dialog_vip_users.findViewById(R.id.msg);
                                msg.setTypeface(G.tf_Medium);
                                // The price comes from the VipAmount preference, with 49000 as the
                                // fallback, and is passed through G.Eng2FaForString for display.
                                // The payment below reads the same preference and fallback, so the
                                // shown amount matches the charged one.
                                msg.setText("با پرداخت " + G.Eng2FaForString(G.VipAmount.getString("VipAmount", "49000")) + " تومن می تونی حساب خودت رو به ویژه تبدیل کنی. بعد از اینکه عضو ویژه شدی میتونی تمامی نمونه سوالها و پاسخ هاشون رو ببینی تازه به صورت پی دی اف هم دانلود کنی و تو گوشیت داشته باشی!");

                                Button payment_btn = dialog_vip_users.findViewById(R.id.payment_btn);
                                payment_btn.setTypeface(G.tf);

                                Display display = activity.getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);
                                int width = size.x;

                                ConstraintLayout dialog_container = dialog_vip_users.findViewById(R.id.dialog_container);
                                ViewGroup.LayoutParams params = dialog_container.getLayoutParams();
                                // The dialog is 90% of the screen width. For example, 1080 px
                                // gives 1080 * 9 = 9720, divided by 10 is 972 px. Multiplying
                                // first avoids losing precision to early integer division.
                                params.width = width * 9 / 10;
                                dialog_container.setLayoutParams(params);

                                payment_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Connectivity is checked again at tap time, because the
                                        // screen may have been filled from the cache while
                                        // offline.
                                        if (myHttpManager.isOnline(G.context)) {
                                            FirebaseAnalytics.getInstance(G.context).logEvent("go_to_payment", null);
                                            dialog_vip_users.dismiss();
                                            // The amount is parsed as a whole number, so the
                                            // fallback "49000" becomes 49000L. The user_id is
                                            // placed into the callback URL built by
                                            // payment_vip_user_by_zarinpal.
                                            payment_vip_user_by_zarinpal(Long.parseLong(G.VipAmount.getString("VipAmount", "49000")), G.user_id.getString("user_id", "0"), G.MerchantID.getString("MerchantID", "MERCHANT_ID_PLACEHOLDER"), "درخواست عضویت ویژه توسط: " + G.username.getString("username", ""));
                                        } else {
                                            new CustomToast(activity.getString(R.string.please_connect));
                                        }

                                    }
                                });

                                dialog_vip_users.show();
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the image by URL. When the bitmap arrives, it is written to a PNG and a share chooser
     * opens with that file and a text link to the post id. If the load fails, nothing happens.
     */
    private void shareImage(String url, Context context) {
        Picasso.with(context)
                .load(url)
                .into(shareTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");

                        // If saving the bitmap failed, getLocalBitmapUri returns null and the
                        // stream extra is null.
                        intent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap, context));
                        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.content_pedia_txt) + "\n" + "لینک قابل مشاهده در اپلیکیشن\nhttps://site.example/?p=" + id);
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
    }

    /**
     * Each call writes a new file named with the current time in milliseconds, for example
     * share_image_1700000000000.png, so separate shares get separate files. PNG is lossless, so
     * the quality value 90 is ignored. Files are not deleted here.
     */
    private static Uri getLocalBitmapUri(Bitmap bmp, Context context) {
        Uri bmpUri = null;
        try {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    /**
     * Starts a ZarinPal payment for the given amount and merchant, using the stored email.
     * Callback status 100 means the request was accepted, and the intent it provides opens the
     * payment page. Any other status shows a payment-error toast.
     */
    private void payment_vip_user_by_zarinpal(Long amount, String user_id, String MerchantID, String description) {
        ZarinPal purchase = ZarinPal.getPurchase(G.context);
        PaymentRequest payment = ZarinPal.getPaymentRequest();

        payment.setMerchantID(MerchantID);
        payment.setAmount(amount);
        payment.setDescription(description);
        payment.setEmail(G.user_email.getString("user_email",""));
        // The callback URL ends with the user id, for example user_id 42 gives a path ending in
        // /42.
        payment.setCallbackURL("return://zarinpalpayment_vip_users.example/" + user_id);
        purchase.startPayment(payment, new OnCallbackRequestPaymentListener() {

            @Override
            public void onCallbackResultPaymentRequest(int status, String authority, Uri paymentGatewayUri, Intent intent) {
                if (status == 100) {
                    activity.startActivity(intent);
                } else {
                    new CustomToast(activity.getString(R.string.payment_error));
                }
            }
        });
    }
}
