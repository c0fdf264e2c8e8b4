package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the HtmlTextView library's view (not served by any registry): shows HTML through
 * the framework's Html.fromHtml.
 */
public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows html; images are asked of imageGetter (may be null: images are left out).
     */
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        // Unlike the library's view, this sets no tag handler and no clickable-link handling.
        setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null));
    }
}
