/*
 * Shows help text in a WebView. The HTML stored under the "help" key of G.help is wrapped between
 * G.CssPish and G.CssPass and loaded with the bundled fonts asset folder as its base URL. Relative
 * paths in the markup therefore resolve against that folder.
 */
package ngo82.ir.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.ourWebViewClient;

import static ngo82.ir.G.tf;

public class fragment_help extends Fragment {
    public fragment_help() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        TextView app_bar_title = view.findViewById(R.id.app_bar_title);
        app_bar_title.setTypeface(tf);
        WebView help = view.findViewById(R.id.help);
        String mimeType = "text/html; charset=UTF-8";
        String encoding = "UTF-8";
        help.loadDataWithBaseURL("file:///android_asset/fonts/", G.CssPish + G.help.getString("help", "") + G.CssPass, mimeType, encoding, "");
        // Link handling goes to ourWebViewClient, which is given the hosting activity.
        help.setWebViewClient(new ourWebViewClient(getActivity()));
        return view;
    }
}
