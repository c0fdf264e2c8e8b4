package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the HtmlTextView library's image getter (not served by any registry): gives an
 * empty placeholder at once, downloads the image over HTTP(S) on a background thread, then puts
 * it into the placeholder on the main thread and redraws the text view.
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {
    private static final String TAG = "HtmlHttpImageGetter";

    private final TextView textView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HtmlHttpImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable placeholder = new UrlDrawable();
        if (source == null || !(source.startsWith("http://") || source.startsWith("https://"))) {
            return placeholder;
        }
        new Thread(() -> {
            final Bitmap bitmap = download(source);
            if (bitmap == null) {
                return;
            }
            mainHandler.post(() -> {
                Drawable image = new BitmapDrawable(textView.getResources(), bitmap);
                int width = image.getIntrinsicWidth();
                int height = image.getIntrinsicHeight();
                int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (maxWidth > 0 && width > maxWidth) {
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                image.setBounds(0, 0, width, height);
                placeholder.drawable = image;
                placeholder.setBounds(0, 0, width, height);
                // Setting the text again makes the view lay out the image span with its new size.
                textView.setText(textView.getText());
            });
        }, TAG).start();
        return placeholder;
    }

    private static Bitmap download(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | ClassCastException e) {
            Log.w(TAG, "Could not load image " + source, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Wrapper drawable handed to the text at once; draws the downloaded image once it is set.
     */
    static class UrlDrawable extends Drawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (drawable != null) {
                drawable.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
        }
    }
}
