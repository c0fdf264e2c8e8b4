/*
 * Shows one category's list of contents. The fragment arguments supply the category, title and
 * row. onCreateView resets the shared page counter and item list held in G, then hands the
 * RecyclerView and progress bar to connect_for_contents_list, which fills them. The boolean passed
 * to that loader tells it whether the device is online.
 */
package ngo82.ir.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.connect.connect_for_contents_list;
import ngo82.ir.myHttpManager;

import static ngo82.ir.G.contents_list;
import static ngo82.ir.G.contents_list_pagenum;
import static ngo82.ir.G.tf;

public class fragment_contents_list extends Fragment {
    /**
     * Set from the fragment arguments in onCreate; each stays null when no arguments bundle was
     * given, and a missing key also yields null.
     */
    String title , categories,row;
    public fragment_contents_list() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categories = getArguments().getString("categories");
            title = getArguments().getString("title");
            row = getArguments().getString("row");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_list, container, false);
        // The page number and the list are static in G and outlive this fragment. Resetting both
        // makes every new view start from page 1 with no items left over from an earlier category.
        contents_list_pagenum=1;
        contents_list.clear();

        ImageView back = view.findViewById(R.id.back);
        final ProgressBar progressbar = view.findViewById(R.id.Progressbar_content_list);
        // Closes the list screen and so returns to the main screen, whose G.active stays its own.
        back.setOnClickListener(v -> {

            Objects.requireNonNull(getActivity()).onBackPressed();
        });

        TextView app_bar_title = view.findViewById(R.id.app_bar_title);
        app_bar_title.setTypeface(tf);
        app_bar_title.setText(title);
        RecyclerView content_list = view.findViewById(R.id.content_list);
        content_list.setHasFixedSize(true);
        content_list.setLayoutManager(new LinearLayoutManager(G.context));
        content_list.setFocusable(false);
        content_list.setItemViewCacheSize(5000000);
        content_list.setDrawingCacheEnabled(true);
        // The two branches differ only in the online flag; every other argument passed to the
        // loader is the same.
        if (myHttpManager.isOnline(G.context)) {
            new connect_for_contents_list(getActivity(), categories, progressbar, content_list, true, row);
        }else {new connect_for_contents_list(getActivity(), categories, progressbar, content_list, false,row);}

        return view;
    }


}
