/*
 * Decides what happens when a link is tapped in a WebView. If the link's file name contains .jpg
 * or .png, the image is shown in a zoomable dialog sized to 90% of the screen and loaded through a
 * shared Picasso instance. Any other link is handed to the system as an ACTION_VIEW intent. Every
 * link is consumed here and never loaded in the WebView.
 */
package ngo82.ir;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ourWebViewClient extends WebViewClient {
    /** One Picasso for every image link, built on the first. */
    private static Picasso picasso;
    Activity activity;
    public ourWebViewClient(Activity activity) {
        this.activity=activity;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The test is a substring match on the name from G.getFileName, so a name such as
        // "a.jpg.txt" also counts as an image.
        if(G.getFileName(url).contains(".jpg")||G.getFileName(url).contains(".png")){
            final Dialog dialog = new Dialog(activity);
            // requestFeature must be called before setContentView, or the dialog window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_image);
            final ImageViewTouch image =  dialog.findViewById(R.id.image);
            image.setDoubleTapEnabled(true);
            image.setScrollEnabled(true);
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            final ConstraintLayout main_content=dialog.findViewById(R.id.main_content);
            ViewGroup.LayoutParams params=main_content.getLayoutParams();
            // Integer arithmetic sets the size: a 1080 by 1920 screen gives 1080*9/10 = 972 wide
            // and 1920*9/10 = 1728 high.
            params.width=width*9/10;
            params.height=height*9/10;
            main_content.setLayoutParams(params);
            // One Picasso instance serves every tap, with an OkHttp disk cache of up to
            // Integer.MAX_VALUE bytes.
            if (picasso == null) {
                com.squareup.picasso.Downloader downloader = new OkHttpDownloader(G.context, Integer.MAX_VALUE);
                Picasso.Builder builder = new Picasso.Builder(G.context);
                picasso = builder.downloader(downloader).build();
            }
            picasso.load(url)
                    .noFade()
                    .into(image, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            image.animate().setDuration(400).alpha(1.0f).start();
                        }
                        @Override
                        public void onError() {
                            image.animate().setDuration(400).alpha(1.0f).start();
                        }
                    });
            dialog.show();
        }else{
            // An ACTION_VIEW with no matching app makes startActivity throw
            // ActivityNotFoundException; the link then does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Returning true in both branches tells the WebView the app handled the link, so the page
        // never moves to it.
        return true;
    }
}
