/*
 * Loads a category's posts into the shared list G.contents_list in one of two ways: by requesting
 * one numbered page from a WordPress REST endpoint, or, offline, by reading back a cached SQLite
 * table. The network path parses each JSON post and writes it to the cache tables named by the
 * digits of store_pages. It then appends the post to G.contents_list and finally installs or
 * refreshes G.RecyclerAdapter_content_list. The page number, list, adapter, database and request
 * queue all live in G, so callers set G.contents_list_pagenum before constructing this class. All
 * work is started from the constructor, and the instance holds no fields.
 */
package ngo82.ir.connect;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import ngo82.ir.Content_list;
import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.RecyclerAdapter_content_list;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class connect_for_contents_list {

    /**
     * Fetches one page of posts for category_id and appends them to G.contents_list, or rebuilds
     * that list from a local cache table when loadFromInternet is false. It never clears
     * G.contents_list itself, so the caller must empty it before loading page 1.
     */
    public connect_for_contents_list(final Activity activity, final String category_id, final ProgressBar progressBar, final RecyclerView recyclerView, boolean loadFromInternet, final String store_pages) {

        // One ContentValues is reused for every post; each iteration puts all ten columns again,
        // so no value carries over from the previous row.
        ContentValues contentValues= new ContentValues();

        if (loadFromInternet) {
            // The app's one request queue; its cache is cleared before use, so each load goes to
            // the network rather than being served a stored copy of an earlier page.
            RequestQueue queue = G.requestQueue;
            queue.getCache().clear();

            Uri.Builder buildURL = new Uri.Builder();
            // The page number is read from G.contents_list_pagenum when the URL is built, and
            // orderby=date with order=asc asks for the oldest posts first. For page 2 of category
            // 7 the query ends in categories=7&page=2&orderby=date&order=asc.
            buildURL.scheme("https").authority("content-host.example").appendPath("wp-json").appendPath("wp").appendPath("v2").appendPath("posts").appendQueryParameter("categories", category_id).appendQueryParameter("page", G.contents_list_pagenum.toString()).appendQueryParameter("orderby", "date").appendQueryParameter("order", "asc");
            String request_url = buildURL.build().toString();

            // Request a JSON array of posts from the provided URL.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(JsonArrayRequest.Method.GET, request_url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // progressBar may be null; when present it is hidden as soon as any
                            // response arrives, even an empty array.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            // Page 1 replaces the named cache tables, as connect_for_contents_page
                            // does; later pages add to them.
                            if (G.database != null && G.contents_list_pagenum == 1) {
                                // For example, store_pages "25" on page 1 empties contents_page2
                                // and contents_page5 before the first insert; digits 7 and 8 are
                                // not in this loop, so those tables are left untouched.
                                for (String page : new String[]{"1", "2", "3", "4", "5", "6"}) {
                                    if (store_pages.contains(page)) {
                                        G.database.execSQL("DELETE FROM contents_page" + page);
                                    }
                                }
                            }

                            // An empty array adds nothing but still reaches the adapter step
                            // below, so page 1 with no posts installs an adapter over whatever
                            // G.contents_list already holds.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject singleContent = response.getJSONObject(i);

                                    // All reads come before any put, so a JSONException from a
                                    // missing or mistyped field skips the whole post: nothing is
                                    // inserted or added for it, and the loop goes on with the next
                                    // index.
                                    Integer id = singleContent.getInt("id");
                                    String title = singleContent.getString("title");
                                    String content = singleContent.getString("content");
                                    String download_link = singleContent.getString("download_link");
                                    String featured_media = singleContent.getString("featured_media");
                                    Integer product_id = singleContent.getInt("product_id");
                                    String price = singleContent.getString("price");
                                    String video_link = singleContent.getString("video_link");
                                    // Only isPurchased is optional: a missing key or a JSON null
                                    // leaves it false, while every other field read here must be
                                    // present.
                                    Boolean isPurchased = false;
                                    if (!singleContent.isNull("isPurchased")){
                                        isPurchased = singleContent.getBoolean("isPurchased");
                                    }
                                    Integer modified = singleContent.getInt("modified");

                                    contentValues.put("id", id);
                                    contentValues.put("title", title);
                                    contentValues.put("content", content);
                                    contentValues.put("download_link", download_link);
                                    contentValues.put("featured_media", featured_media);
                                    contentValues.put("product_id", product_id);
                                    contentValues.put("price", price);
                                    contentValues.put("isPurchased", isPurchased);
                                    contentValues.put("modified", modified);
                                    contentValues.put("video_link", video_link);

                                    if (G.database != null) {
                                        // store_pages is matched one character at a time, so it
                                        // can name several cache tables. For example, "13" writes
                                        // the same row into contents_page1 and contents_page3.
                                        // Only digits 1 to 6 are written here, although the
                                        // offline branch also reads contents_page7 and 8.
                                        if (store_pages.contains("1")) {
                                            G.database.insert("contents_page1", null, contentValues);
                                        }
                                        if (store_pages.contains("2")) {
                                            G.database.insert("contents_page2", null, contentValues);
                                        }
                                        if (store_pages.contains("3")) {
                                            G.database.insert("contents_page3", null, contentValues);
                                        }
                                        if (store_pages.contains("4")) {
                                            G.database.insert("contents_page4", null, contentValues);
                                        }
                                        if (store_pages.contains("5")) {
                                            G.database.insert("contents_page5", null, contentValues);
                                        }
                                        if (store_pages.contains("6")) {
                                            G.database.insert("contents_page6", null, contentValues);
                                        }
                                    }

                                    // The list entry is added whether or not G.database exists, so
                                    // the screen still fills when no cache database is open.
                                    G.contents_list.add(new Content_list(id, title, content, download_link, featured_media, product_id, price, isPurchased, modified, video_link));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Page 1 builds and attaches a new adapter; the
                            // G.RecyclerAdapter_content_list argument is evaluated before the
                            // assignment, so the constructor receives the adapter from the
                            // previous load. Later pages keep that adapter and only report that
                            // its data changed after the appends above.
                            if (G.contents_list_pagenum == 1) {
                                G.RecyclerAdapter_content_list = new RecyclerAdapter_content_list(G.context, activity, recyclerView, G.contents_list_pagenum, G.RecyclerAdapter_content_list, category_id, store_pages);
                                recyclerView.setAdapter(G.RecyclerAdapter_content_list);
                            } else {
                                G.RecyclerAdapter_content_list.notifyDataSetChanged();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // On failure the list and the adapter are left as they were; only the progress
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

            // The first attempt waits 15000 ms, then one retry follows; multiplier 1.0 grows the
            // timeout by its own length to 30000 ms, so an unreachable host is given up after
            // about 45 s.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            // Responses may be stored in the queue's cache, but each load clears that cache before
            // sending, so a stored page is not reused by this class.
            jsonArrayRequest.setShouldCache(true);
            queue.add(jsonArrayRequest);
        }else{
            // load from database
            if (G.database!=null) {
                // Each matching digit runs its query and replaces cursor, so only the highest
                // matching table is read: "16" reads contents_page6. store_pages needs at least
                // one digit from 1 to 8 here, because cursor is used without a null check below.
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

                // With rows, the bar is hidden and items are appended; an empty table leaves the
                // bar visible and the adapter unchanged.
                if (cursor.getCount() > 0) {

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    while (cursor.moveToNext()) {
                        // Column indexes are looked up by name, so the table's column order does
                        // not matter. isPurchased is not read back, and cached items are built
                        // with false.
                        Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String content = cursor.getString(cursor.getColumnIndex("content"));
                        Integer product_id = cursor.getInt(cursor.getColumnIndex("product_id"));
                        String download_link = cursor.getString(cursor.getColumnIndex("download_link"));
                        String featured_media = cursor.getString(cursor.getColumnIndex("featured_media"));
                        String price = cursor.getString(cursor.getColumnIndex("price"));
                        Integer modified = cursor.getInt(cursor.getColumnIndex("modified"));
                        String video_link = cursor.getString(cursor.getColumnIndex("video_link"));

                        G.contents_list.add(new Content_list(id, title, content, download_link, featured_media, product_id, price, false, modified, video_link));
                    }

                    // Same adapter rule as the network path: page 1 installs a new adapter, and
                    // later pages notify the existing one.
                    if (G.contents_list_pagenum == 1) {
                        G.RecyclerAdapter_content_list = new RecyclerAdapter_content_list(G.context, activity, recyclerView, G.contents_list_pagenum, G.RecyclerAdapter_content_list, category_id, store_pages);
                        recyclerView.setAdapter(G.RecyclerAdapter_content_list);
                    } else {
                        G.RecyclerAdapter_content_list.notifyDataSetChanged();
                    }
                }
                // Rows are copied into Content_list objects before this close, so the list does
                // not depend on the cursor.
                cursor.close();
            }
        }
    }
}
