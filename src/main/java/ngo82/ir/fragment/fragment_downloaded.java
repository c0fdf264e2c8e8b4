/*
 * Lists the files recorded as downloaded: each row of the downloaded table in G.database becomes a
 * Downloaded item, and RecyclerAdapter_downloaded displays the items. An empty table shows an
 * empty-list message, and a null database shows a permission-failure message instead. The back
 * button replaces this screen with a new fragment_mylibrary in navigation_holder and records it in
 * the shared G.active field.
 */
package ngo82.ir.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import ngo82.ir.Downloaded;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.RecyclerAdapter_downloaded;

import static ngo82.ir.G.active;
import static ngo82.ir.G.database;
import static ngo82.ir.G.tf;

public class fragment_downloaded extends Fragment {
    public fragment_downloaded() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded, container, false);
        TextView app_bar_title = view.findViewById(R.id.app_bar_title);
        app_bar_title.setText(R.string.downloaded_files);
        app_bar_title.setTypeface(tf);
        ImageView back = view.findViewById(R.id.back);
        // Back hides whatever G.active holds and adds a fresh fragment_mylibrary without a
        // back-stack entry. G.active has to be reassigned so that the next hide targets the newly
        // shown fragment.
        back.setOnClickListener(v -> {
            fragment_mylibrary fragment = new fragment_mylibrary();
            FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
            transaction.hide(active);
            transaction.add(R.id.navigation_holder, fragment);
            transaction.commitAllowingStateLoss();
            active = fragment;
        });

        LinearLayoutManager lnm = new LinearLayoutManager(G.context);
        RecyclerView download_list = view.findViewById(R.id.downloaded_list);
        download_list.setHasFixedSize(true);
        download_list.setLayoutManager(lnm);
        download_list.setFocusable(false);
        download_list.setItemViewCacheSize(5000000);
        download_list.setDrawingCacheEnabled(true);

        TextView msg = view.findViewById(R.id.Message_downloaded);
        msg.setTypeface(tf);
        Cursor cursor;
        // Without a database, the else branch shows the permission_failed message in smaller text
        // and sets no adapter.
        if (database != null) {
            cursor = database.rawQuery("SELECT * FROM downloaded", null);
            // An empty table leaves the RecyclerView with no adapter and shows only the empty
            // message.
            if (cursor.getCount() == 0) {
                msg.setVisibility(View.VISIBLE);
                msg.setText(R.string.empty_downloaded);
                msg.setTypeface(tf);
            } else {
                ArrayList<Downloaded> data = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Columns are looked up by name for each row. featured_media becomes the
                    // item's image, and download_link becomes its file name.
                    int id = cursor.getInt(cursor.getColumnIndex("product_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String bigimg = cursor.getString(cursor.getColumnIndex("featured_media"));
                    String filename = cursor.getString(cursor.getColumnIndex("download_link"));
                    data.add(new Downloaded(id, title, bigimg, filename));
                }
                RecyclerAdapter_downloaded adapter = new RecyclerAdapter_downloaded(data, G.context, getActivity());
                download_list.setAdapter(adapter);
            }
            // The cursor is closed on both the empty path and the filled path, after the rows have
            // been copied into the list.
            cursor.close();
        } else {
            msg.setVisibility(View.VISIBLE);
            msg.setText(R.string.permission_failed);
            msg.setTextSize(10);
            msg.setTypeface(tf);
        }
        return view;
    }
}
