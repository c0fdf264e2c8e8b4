/*
 * Keeps app-wide state in static fields that onCreate fills once per process: the application
 * context, five typefaces, the Volley request queue, and every public static SharedPreferences
 * field, which it opens by reflection. Other classes read these fields directly, so none of them
 * may be used before onCreate has run. The database is opened separately by makedb, and openpdf
 * writes to it only after that. The static methods are helpers shared by the screens.
 */
package ngo82.ir;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ngo82.ir.bazar.IabHelper;
import ngo82.ir.bazar.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Application: shared context, typefaces, one preference file per stored setting (named after
 * the key read from it), the local database and the helpers the screens share.
 */
public class G extends Application {
    public static Context context;
    public static Typeface tf, tf_bold, tf_Medium, tf_Light, tf_UltraLight;

    /**
     * Each field is null until onCreate opens a private preference file named after it. Renaming a
     * field points it at a new, empty file, and the values stored under the old name are no longer
     * read.
     */
    public static SharedPreferences is_login, is_login2, token, username, user_email, user_nicename,
            user_display_name, user_role, grade, first_name, last_name, mobile, user_id,
            MerchantID, ConsumerSecret, ConsumerKey, VipAmount, smstime, isCafebazzar, help, suggest_msg,
            mobile_contact_us, address_contact_us, email_contact_us,
            nohom1, nohom2, nohom3, nohom4, nohom5, nohom6, nohom7, nohom8,
            hashtom1, hashtom2, hashtom3, hashtom4, hashtom5, hashtom6, hashtom7, hashtom8,
            haftom1, haftom2, haftom3, haftom4, haftom5, haftom6, haftom7, haftom8,
            sheshom1, sheshom2, sheshom3, sheshom4, sheshom5, sheshom6, sheshom7, sheshom8;

    /**
     * Null until makedb runs, which activity_content_detail does once the storage permission is
     * granted; openpdf checks for null before writing.
     */
    public static SQLiteDatabase database;
    /** The one request queue of the app, started with it; every request goes through it. */
    public static RequestQueue requestQueue;
    public static ArrayList<Content_list> contents_list = new ArrayList<>();
    public static Integer contents_list_pagenum = 1;
    public static RecyclerAdapter_content_list RecyclerAdapter_content_list;
    public static BottomNavigationView navigation;
    public static Fragment active;
    /**
     * activity_content_detail.onRequestPermissionsResult calls makedb only for a result carrying
     * this request code.
     */
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 200;

    public static IabHelper mHelper2;
    /** The Cafe Bazaar store key. A placeholder: no purchase signature verifies against it. */
    public static String rsa2 = "BAZAAR_RSA_KEY_PLACEHOLDER";
    public static List<Purchase> Purchase2;

    /**
     * HTML prefix for WebView content, to be closed with CssPass. The font URL is relative, so it
     * resolves against whatever base URL the page is loaded with.
     */
    public static final String CssPish = "<html><head><meta charset=\"utf-8\"><style>"
            + "@font-face{font-family:iransans;src:url('iransans.ttf');}"
            + "body{font-family:iransans;direction:rtl;text-align:justify;}img{max-width:100%;height:auto;}"
            + "</style></head><body>";
    public static final String CssPass = "</body></html>";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        requestQueue = Volley.newRequestQueue(context);
        tf = Typeface.createFromAsset(getAssets(), "fonts/iransans.ttf");
        tf_bold = Typeface.createFromAsset(getAssets(), "fonts/iransans_bold.ttf");
        tf_Medium = Typeface.createFromAsset(getAssets(), "fonts/iransans_medium.ttf");
        tf_Light = Typeface.createFromAsset(getAssets(), "fonts/iransans_light.ttf");
        tf_UltraLight = Typeface.createFromAsset(getAssets(), "fonts/iransans_ultralight.ttf");
        // getFields returns only public fields, and the check keeps only static ones, so a
        // SharedPreferences field that is not both stays null.
        try {
            for (Field field : G.class.getFields()) {
                if (field.getType() == SharedPreferences.class && Modifier.isStatic(field.getModifiers())) {
                    field.set(null, getSharedPreferences(field.getName(), MODE_PRIVATE));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each statement uses CREATE TABLE IF NOT EXISTS, so calling makedb again keeps existing
     * tables and rows. A column added here does not reach a table that already exists.
     */
    public static void makedb(Activity activity) {
        database = activity.openOrCreateDatabase("hamkelasi.db", MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS downloaded (title TEXT, featured_media TEXT, product_id INTEGER, download_link TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS content (id INTEGER, jsonobject TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS reading (id INTEGER PRIMARY KEY, title TEXT, featured_media TEXT, filename TEXT, current_page INTEGER)");
        for (int i = 1; i <= 8; i++) {
            database.execSQL("CREATE TABLE IF NOT EXISTS contents_page" + i + " (id INTEGER, title TEXT, content TEXT, download_link TEXT,"
                    + " featured_media TEXT, product_id INTEGER, price TEXT, isPurchased INTEGER, modified INTEGER, video_link TEXT)");
        }
    }

    /**
     * Records the book in the reading list (filename holds the file's path) and opens it in a PDF
     * viewer through GenericFileProvider.
     */
    public static void openpdf(Activity activity, File file, String title, String featured_media, Integer product_id, int page) {
        // Without an opened database the reading list is skipped, but the file is still opened.
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("id", product_id);
            values.put("title", title);
            values.put("featured_media", featured_media);
            values.put("filename", file.getPath());
            values.put("current_page", page);
            // id is the reading table's primary key, so reopening a product replaces its row. This
            // keeps one entry per product, holding the latest page.
            database.insertWithOnConflict("reading", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for the FileProvider with this authority, which is the package name plus
        // ".provider".
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Shifts each ASCII digit to the character at the same offset from U+06F0 and leaves every
     * other character alone. For example, "v12" becomes "v" followed by U+06F1 and U+06F2.
     */
    public static String Eng2FaForString(String text) {
        StringBuilder fa = new StringBuilder();
        for (char c : text.toCharArray()) {
            fa.append(c >= '0' && c <= '9' ? (char) ('\u06f0' + c - '0') : c);
        }
        return fa.toString();
    }

    /**
     * A link without a slash comes back whole, because lastIndexOf gives -1 and the substring
     * starts at 0. A link ending in a slash gives an empty string.
     */
    public static String getFileName(String link) {
        return link.substring(link.lastIndexOf('/') + 1);
    }

    /** HMAC-SHA256 of the message under the key, in lowercase hex. */
    public static String generateHashWithHmac256(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two hex digits, negative ones included (-1 gives ff), so the
            // 32-byte digest always gives 64 characters.
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the logged-in user, so the next start goes to sign-up. */
    public static void SharedDeletor(Activity activity) {
        // Only the login and profile files are cleared; every other preference file, such as
        // MerchantID or the nohom files, keeps its values. This must not run before onCreate,
        // since a null preference would throw.
        for (SharedPreferences preferences : new SharedPreferences[]{is_login, is_login2, token, username, user_email,
                user_nicename, user_display_name, user_role, grade, first_name, last_name, mobile, user_id}) {
            preferences.edit().clear().apply();
        }
    }

    /** Whether the Cafe Bazaar store is installed. */
    public static boolean isAppAvailable() {
        try {
            context.getPackageManager().getPackageInfo("com.farsitel.bazaar", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the server to make the user VIP and stores the role it answers. */
    public static void connect_for_making_user_vip(Activity activity, String user_id) throws JSONException {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        requestQueue.getCache().clear();

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("user_id", user_id);
        // The message is fixed, so this key has the same value on every call.
        jsonBody.put("key", generateHashWithHmac256("users", "HMAC_SECRET_PLACEHOLDER"));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://server.example/wp-json/wp/v3/users/makevip", jsonBody,
                response -> {
                    dialog.dismiss();
                    try {
                        // A response without user_role throws JSONException. The stored role then
                        // stays unchanged and no toast appears, although the dialog is already
                        // closed.
                        user_role.edit().putString("user_role", response.getString("user_role")).apply();
                        new CustomToast("حساب کاربری شما ویژه شد.");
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
                params.put("Content-Type", "application/json; charset=utf-8");
                // With no stored token, the header is "Bearer " followed by nothing.
                params.put("Authorization", "Bearer " + token.getString("token", ""));
                return params;
            }
        };
        // The first attempt times out after 15 s, and one retry is allowed with backoff multiplier
        // 1. Volley adds timeout × multiplier before the retry, so the retry waits up to 30 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(jsonObjectRequest);
    }
}
