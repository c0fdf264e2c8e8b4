/*
 * Shows the help page: HTML stored under the key "help" in G.help, wrapped in G.CssPish and
 * G.CssPass, inside a WebView whose links are handled by ourWebViewClient, plus a back button.
 */
package ngo82.ir;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class activity_help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        WebView webView=findViewById(R.id.help);
        // If no help text is stored, the default is an empty string, so only the two CSS wrappers
        // are loaded. The base URL points at the app's fonts assets so relative references in the
        // CSS resolve there.
        webView.loadDataWithBaseURL("file:///android_asset/fonts/",G.CssPish+G.help.getString("help","")+G.CssPass, "text/html; charset=UTF-8","UTF-8","");

        // The client is set so that taps on image links open a zoom dialog and other links go to
        // an outside app, instead of loading inside this WebView.
        webView.setWebViewClient(new ourWebViewClient(this));
        ImageButton back=findViewById(R.id.back);
        back.setOnClickListener(v -> onBackPressed());
    }

}
