/*
 * Extends the material text input layout so that whenever errors are enabled, its error text view
 * is right-aligned, set in the app font at size 15 and stretched to full width with end gravity.
 */
package ngo82.ir;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

public class CustomTextInputLayout extends TextInputLayout {
    public CustomTextInputLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setErrorEnabled(boolean enabled) {
        super.setErrorEnabled(enabled);
        // The super call runs first so the parent has its error view in place before styling;
        // disabling needs no styling.
        if (!enabled)
            return;
        try {
            // The error view is private in TextInputLayout, so it is reached by reflection
            Field mErrorView = TextInputLayout.class.getDeclaredField("mErrorView");
            mErrorView.setAccessible(true);
            TextView mErrorViewTextView = (TextView) mErrorView.get(this);
            // Null when the parent holds no error view, in which case nothing is styled.
            if (mErrorViewTextView != null) {
                mErrorViewTextView.setGravity(Gravity.RIGHT);
                mErrorViewTextView.setTypeface(G.tf);
                mErrorViewTextView.setTextSize(15);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lp.gravity = Gravity.END;
                mErrorViewTextView.setLayoutParams(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
