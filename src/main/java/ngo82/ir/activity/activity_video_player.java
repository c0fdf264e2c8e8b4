/*
 * Plays the video whose address comes in the "video_link" extra using AndExoPlayerView, logging a
 * play_video event first. Addresses lacking "https" are rewritten before playback.
 */
package ngo82.ir.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.potyvideo.library.AndExoPlayerView;

import ngo82.ir.G;
import ngo82.ir.R;

public class activity_video_player extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        FirebaseAnalytics.getInstance(G.context).logEvent("play_video", null);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The caller must supply extras with a "video_link" string.
        String video_link = b.getString("video_link");
        AndExoPlayerView andExoPlayerView = findViewById(R.id.andExoPlayerView);

        if (!video_link.contains("https")) {
            video_link = video_link.replace("http", "https");
            andExoPlayerView.setSource(video_link);
        } else {
            andExoPlayerView.setSource(video_link);
        }
    }
}
