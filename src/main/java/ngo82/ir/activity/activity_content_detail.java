/*
 * Shows one content item. It finds the views of its layout and passes them, together with the id
 * extra, the current online state and the shared billing helper, to connect_for_content_detail,
 * which fills them. It also opens the local database once storage permission is granted, and it
 * forwards activity results to the billing helper so that purchases started from this screen can
 * finish.
 */
package ngo82.ir.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.connect.connect_for_content_detail;
import ngo82.ir.myHttpManager;

/**
 * Detail screen of one content, opened with the Integer extra "id". Loading, sharing and the
 * buy / vip buttons are all handled by connect_for_content_detail.
 */
public class activity_content_detail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_detail);

        // A missing extra gives 0, which is passed on unchanged as the id.
        Integer id = getIntent().getIntExtra("id", 0);

        ImageView featured_media = findViewById(R.id.featured_media);
        CollapsingToolbarLayout toolbar_layout = findViewById(R.id.toolbar_layout);
        // The collapsed title uses the regular typeface and the expanded title uses bold.
        toolbar_layout.setCollapsedTitleTypeface(G.tf);
        toolbar_layout.setExpandedTitleTypeface(G.tf_bold);
        WebView description = findViewById(R.id.description);
        ImageButton share = findViewById(R.id.share);
        ConstraintLayout vip_users = findViewById(R.id.vip_users);
        ConstraintLayout buy_pdf = findViewById(R.id.buy_pdf);
        LinearLayout vip_users_btn = findViewById(R.id.vip_users_btn);
        LinearLayout buy_pdf_btn = findViewById(R.id.buy_pdf_btn);
        TextView vip_users_txt = findViewById(R.id.vip_users_txt);
        TextView buy_pdf_txt = findViewById(R.id.buy_pdf_txt);

        ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(v -> onBackPressed());

        // The online state is read once, here. connect_for_content_detail receives the billing
        // helper reference as it is at this moment, and it may be null.
        new connect_for_content_detail(this, id, featured_media, toolbar_layout, description, share,
                vip_users, buy_pdf, vip_users_btn, buy_pdf_btn, vip_users_txt, buy_pdf_txt,
                myHttpManager.isOnline(G.context), G.mHelper2);
    }

    // Downloader2 asks for the storage permission from this screen; once granted the local
    // database can be opened.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE) {
            // An empty results array means the request was interrupted; in that case the database
            // stays unopened.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                G.makedb(this);
            }
        }
    }

    /**
     * handleActivityResult is asked only when a helper exists. Results it returns false for, which
     * are those it is not waiting for, go on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the Cafe Bazaar helper for handling
        if (G.mHelper2 == null || !G.mHelper2.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("TAG", "onActivityResult handled by IABUtil.");
        }
    }
}
