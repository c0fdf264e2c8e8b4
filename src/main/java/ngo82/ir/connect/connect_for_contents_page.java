/*
 * Fetches one page of a category's posts and shows it in a RecyclerView through a new
 * RecyclerAdapter_contents_page; offline, it rebuilds that page from a cached SQLite table. Items
 * are kept in a local ArrayList, so each successful load replaces what the view shows rather than
 * adding to shared state. Every network response first empties each cache table named by a digit 1
 * to 8 in store_pages, then refills those tables with the new posts, so the cache holds only the
 * latest response. An empty result, online or offline, hides the message layout, the message text
 * and the list view together.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ngo82.ir.Contents_page;
import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.RecyclerAdapter_contents_page;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_contents_page {

    /**
     * pagenum goes into the query exactly as given, for example "2". msg and msglayout must be
     * non-null, because the empty-result paths hide them without checking.
     */
    public connect_for_contents_page(final Activity activity, final String category_id, String pagenum, final ProgressBar progressBar, final RecyclerView contents_page_recyclerview, Boolean loadFromInternet, final String store_pages, final TextView msg, final ConstraintLayout msglayout){

        // This list is local to the call and is handed to the adapter, so nothing is shared with
        // earlier loads or with G.contents_list.
        ArrayList<Contents_page> contents_page = new ArrayList<>();

        // Reused for each post; all ten columns are put again per item, so no value leaks from one
        // row into the next.
        ContentValues contentValues= new ContentValues();

        if (loadFromInternet) {
            // The app's one request queue; its cache is cleared so the response reflects the
            // current server state.
            RequestQueue queue = G.requestQueue;
            queue.getCache().clear();

            Uri.Builder buildURL = new Uri.Builder();
            // The endpoint has the same layout as the list loader but a different host, with the
            // page taken from pagenum. For pagenum "3" and category "12" the query is
            // categories=12&page=3&orderby=date&order=asc.
            buildURL.scheme("https").authority("pages-host.example").appendPath("wp-json").appendPath("wp").appendPath("v2").appendPath("posts").appendQueryParameter("categories", category_id).appendQueryParameter("page", pagenum).appendQueryParameter("orderby", "date").appendQueryParameter("order", "asc");
            String request_url = buildURL.build().toString();

            // Request a JSON array of posts from the provided URL.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(JsonArrayRequest.Method.GET, request_url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            // The delete runs on every response, whatever the page number, and
                            // before the empty check below. An empty page therefore still wipes
                            // the named tables, and a later offline load then finds zero rows and
                            // hides the views.
                            if (G.database!=null){
                                if (store_pages.contains("1")) {
                                    G.database.execSQL("DELETE FROM contents_page1");
                                }
                                if (store_pages.contains("2")){
                                    G.database.execSQL("DELETE FROM contents_page2");
                                }
                                if (store_pages.contains("3")){
                                    G.database.execSQL("DELETE FROM contents_page3");
                                }
                                if (store_pages.contains("4")){
                                    G.database.execSQL("DELETE FROM contents_page4");
                                }
                                if (store_pages.contains("5")){
                                    G.database.execSQL("DELETE FROM contents_page5");
                                }
                                if (store_pages.contains("6")){
                                    G.database.execSQL("DELETE FROM contents_page6");
                                }
                                if (store_pages.contains("7")){
                                    G.database.execSQL("DELETE FROM contents_page7");
                                }
                                if (store_pages.contains("8")){
                                    G.database.execSQL("DELETE FROM contents_page8");
                                }
                            }

                            // For an empty page all three views are hidden and the loop below adds
                            // nothing, but an adapter over the empty list is still attached
                            // afterwards.
                            if (response.length() == 0){
                                msglayout.setVisibility(View.GONE);
                                msg.setVisibility(View.GONE);
                                contents_page_recyclerview.setVisibility(View.GONE);
                            }

                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject singlePage = response.getJSONObject(i);

                                    // Reads finish before any put, so a post with a missing or
                                    // mistyped required field throws before reaching the cache or
                                    // the list. That post is skipped, and the loop moves on to the
                                    // next index.
                                    Integer content_id = singlePage.getInt("id");
                                    String title = singlePage.getString("title");
                                    String body = singlePage.getString("content");
                                    String download_link = singlePage.getString("download_link");
                                    String featured_media = singlePage.getString("featured_media");
                                    Integer product_id = singlePage.getInt("product_id");
                                    String price = singlePage.getString("price");
                                    // Only isPurchased may be absent or JSON null; in either case
                                    // it stays false.
                                    Boolean isPurchased = false;
                                    if (!singlePage.isNull("isPurchased")){
                                        isPurchased = singlePage.getBoolean("isPurchased");
                                    }
                                    // modified is parsed and cached but is not passed to
                                    // Contents_page, so it only reaches the database.
                                    Integer modified = singlePage.getInt("modified");
                                    String video_link = singlePage.getString("video_link");

                                    contentValues.put("id", content_id);
                                    contentValues.put("title", title);
                                    contentValues.put("content", body);
                                    contentValues.put("download_link", download_link);
                                    contentValues.put("featured_media", featured_media);
                                    contentValues.put("product_id", product_id);
                                    contentValues.put("price", price);
                                    contentValues.put("isPurchased", isPurchased);
                                    contentValues.put("modified", modified);
                                    contentValues.put("video_link", video_link);

                                    if (G.database != null) {
                                        // Each digit 1 to 8 found in store_pages adds the same row
                                        // to that table; for example, "48" stores it in
                                        // contents_page4 and contents_page8. Other characters
                                        // match nothing here.
                                        if (store_pages.contains("1")) {
                                            G.database.insert("contents_page1", null, contentValues);
                                        }
                                        if (store_pages.contains("2")){
                                            G.database.insert("contents_page2", null, contentValues);
                                        }
                                        if (store_pages.contains("3")){
                                            G.database.insert("contents_page3", null, contentValues);
                                        }
                                        if (store_pages.contains("4")){
                                            G.database.insert("contents_page4", null, contentValues);
                                        }
                                        if (store_pages.contains("5")){
                                            G.database.insert("contents_page5", null, contentValues);
                                        }
                                        if (store_pages.contains("6")){
                                            G.database.insert("contents_page6", null, contentValues);
                                        }
                                        if (store_pages.contains("7")){
                                            G.database.insert("contents_page7", null, contentValues);
                                        }
                                        if (store_pages.contains("8")){
                                            G.database.insert("contents_page8", null, contentValues);
                                        }
                                    }

                                    contents_page.add(new Contents_page(content_id, title, body, download_link, featured_media, product_id, price, isPurchased, video_link));

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            // A new adapter is attached for every successful response, so the view
                            // shows only this response's posts.
                            RecyclerAdapter_contents_page recyclerAdapter_contents_page = new RecyclerAdapter_contents_page(contents_page, G.context, activity);
                            contents_page_recyclerview.setAdapter(recyclerAdapter_contents_page);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Errors leave the current adapter and the three views as they were; only the
                    // bar is hidden and a toast is shown.
                    new CustomToast(activity.getString(R.string.error_in_connecting));

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            // The first attempt waits 15000 ms and one retry follows; multiplier 1.0 doubles the
            // timeout to 30000 ms for that retry.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            jsonArrayRequest.setShouldCache(true);
            queue.add(jsonArrayRequest);
        }else{
            // load from database
            if (G.database!=null) {
                // The last matching digit decides which table is read: for "148" only
                // contents_page8 is queried. At least one digit 1 to 8 is needed, because the
                // cursor is used unchecked after this block.
                Cursor cursor = null;
                if (store_pages.contains("1")) {
                    cursor = G.database.rawQuery("SELECT * FROM contents_page1", null);
                }
                if (store_pages.contains("2")){
                    cursor = G.database.rawQuery("SELECT * FROM contents_page2",null);
                }
                if (store_pages.contains("3")){
                    cursor = G.database.rawQuery("SELECT * FROM contents_page3",null);
                }
                if (store_pages.contains("4")){
                    cursor = G.database.rawQuery("SELECT * FROM contents_page4",null);
                }
                if (store_pages.contains("5")){
                    cursor = G.database.rawQuery("SELECT * FROM contents_page5",null);
                }
                if (store_pages.contains("6")){
                    cursor = G.database.rawQuery("SELECT * FROM contents_page6",null);
                }
                if (store_pages.contains("7")){
                    cursor = G.database.rawQuery("SELECT * FROM contents_page7",null);
                }
                if (store_pages.contains("8")){
                    cursor = G.database.rawQuery("SELECT * FROM contents_page8",null);
                }

                // When rows exist, the bar is hidden and the page is rebuilt from the cache.
                // isPurchased is not read, so every cached item gets false.
                if (cursor.getCount() > 0) {

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    while (cursor.moveToNext()) {
                        Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String content = cursor.getString(cursor.getColumnIndex("content"));
                        Integer product_id = cursor.getInt(cursor.getColumnIndex("product_id"));
                        String download_link = cursor.getString(cursor.getColumnIndex("download_link"));
                        String featured_media = cursor.getString(cursor.getColumnIndex("featured_media"));
                        String price = cursor.getString(cursor.getColumnIndex("price"));
                        String video_link = cursor.getString(cursor.getColumnIndex("video_link"));

                        contents_page.add(new Contents_page(id, title, content, download_link, featured_media, product_id, price, false, video_link));
                    }

                    RecyclerAdapter_contents_page recyclerAdapter_contents_page = new RecyclerAdapter_contents_page(contents_page, G.context, activity);
                    contents_page_recyclerview.setAdapter(recyclerAdapter_contents_page);
                }

                // This check and the one above cover every row count between them. Zero rows
                // mirrors an empty network response: the bar and all three views are hidden, and
                // no adapter is attached.
                if (cursor.getCount() == 0) {

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    msglayout.setVisibility(View.GONE);
                    msg.setVisibility(View.GONE);
                    contents_page_recyclerview.setVisibility(View.GONE);


                }
                // The rows have already been copied into Contents_page objects, so closing here
                // does not affect the adapter's data.
                cursor.close();
            }
        }
    }
}
