/*
 * Library screen that shows a horizontal list of books in progress, read from the reading table of
 * G.database. Refresh_list rebuilds that list when the view is created and on every
 * swipe-to-refresh. Two shortcuts sit above the list. One adds fragment_downloaded over this
 * screen in navigation_holder and updates the shared G.active field. The other opens a system
 * picker for PDF files, with request code 111.
 */
package ngo82.ir.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.RecyclerAdapter_reading;
import ngo82.ir.reading;

import static ngo82.ir.G.active;
import static ngo82.ir.G.database;
import static ngo82.ir.G.tf;
import static ngo82.ir.G.tf_Medium;

public class fragment_mylibrary extends Fragment {
    /**
     * Kept as fields because Refresh_list runs again from the swipe listener after onCreateView
     * has returned, and it must reach the same views.
     */
    RecyclerView reading_list;
    TextView Reading_msg;

    public fragment_mylibrary() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mylibrary, container, false);
        TextView app_bar_title = view.findViewById(R.id.app_bar_title);
        app_bar_title.setTypeface(tf);
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeRefreshLayout);
        Reading_msg = view.findViewById(R.id.Reading_msg);

        TextView reading_txt = view.findViewById(R.id.reading_txt);
        reading_txt.setTypeface(tf);

        TextView downloaded_txt = view.findViewById(R.id.downloaded_txt);
        downloaded_txt.setTypeface(tf_Medium);
        LinearLayout downloaded_layout = view.findViewById(R.id.downloaded_layout);
        // Adds the downloaded screen on top and hides the currently active fragment. The
        // back-stack entry lets Back undo this, and G.active is reassigned so later hides target
        // fragment_downloaded.
        downloaded_layout.setOnClickListener(v -> {
            fragment_downloaded fragment = new fragment_downloaded();
            FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.navigation_holder, fragment);
            transaction.hide(active);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
            active = fragment;

        });

        TextView browse_txt = view.findViewById(R.id.browse_txt);
        browse_txt.setTypeface(tf_Medium);
        LinearLayout browse_layout = view.findViewById(R.id.Browse_layout);
        browse_layout.setOnClickListener(v -> {

            // Asks for PDF content, with the public Downloads path as the intent's data.
            // startActivityForResult is called on the activity, so the result arrives in the
            // activity's onActivityResult under code 111, not in this fragment.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            Uri uri = Uri.parse(file.getPath());
            intent.setDataAndType(uri, "application/pdf");
            getActivity().startActivityForResult(Intent.createChooser(intent, "Open folder"), 111);

        });

        reading_list = view.findViewById(R.id.reading_list);
        // reverseLayout is true, so items are placed from the end side. In a left-to-right layout,
        // item 0 sits at the right edge and later rows extend leftward.
        LinearLayoutManager lnm = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, true);
        reading_list.setHasFixedSize(true);
        reading_list.setLayoutManager(lnm);
        reading_list.setNestedScrollingEnabled(true);
        reading_list.setFocusable(false);
        reading_list.setItemViewCacheSize(10000000);
        Refresh_list();
        swipe.setOnRefreshListener(() -> {
            // The message is hidden first, and Refresh_list shows it again if the table is still
            // empty or the database is missing. The spinner can be stopped right away because the
            // query runs synchronously.
            Reading_msg.setVisibility(View.INVISIBLE);
            Refresh_list();
            swipe.setRefreshing(false);
        });
        return view;
    }

    /**
     * Rebuilds the reading list from scratch on every call by setting a new adapter instead of
     * updating the old one. An empty table still gets an adapter over the empty list, so items
     * from a previous refresh disappear.
     */
    public void Refresh_list(){
        ArrayList<reading> data = new ArrayList<>();
        Cursor cursor;

        // When the database is null, whatever adapter was set before stays in place and only the
        // permission message is shown.
        if (database != null) {
            cursor = database.rawQuery("SELECT * FROM reading", null);
            if (cursor.getCount() == 0) {
                Reading_msg.setVisibility(View.VISIBLE);
                Reading_msg.setText(R.string.empty_reading);
                Reading_msg.setTypeface(tf);
                RecyclerAdapter_reading viewAdapter = new RecyclerAdapter_reading(data, G.context, getActivity(), reading_list);
                reading_list.setAdapter(viewAdapter);
            } else {
                while (cursor.moveToNext()) {
                    Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String bigimg = cursor.getString(cursor.getColumnIndex("featured_media"));
                    Integer current_page = cursor.getInt(cursor.getColumnIndex("current_page"));
                    // The reading constructor takes title before filename, although the columns
                    // are read in the opposite order.
                    data.add(new reading(id, title, bigimg, filename, current_page));
                }
                RecyclerAdapter_reading viewAdapter = new RecyclerAdapter_reading(data, G.context, getActivity(), reading_list);
                reading_list.setAdapter(viewAdapter);
            }
            cursor.close();
        } else {
            Reading_msg.setVisibility(View.VISIBLE);
            Reading_msg.setText(R.string.permission_failed);
            Reading_msg.setTextSize(10);
            Reading_msg.setTypeface(tf);
        }
    }
}
