/*
 * Shows a short bottom toast with a custom inflated layout and bold message text; constructing the
 * object is what shows it.
 */
package ngo82.ir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {
    View layout;

    public CustomToast(String message) {
        LayoutInflater inflater = (LayoutInflater) G.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.customtoast, null);


        final TextView toastTextView = layout.findViewById(R.id.toast_txt);
        toastTextView.setTypeface(G.tf_bold);
        toastTextView.setText(message);
        // Toast creation is posted to the main looper so callers on worker threads, such as
        // download threads, can use it; the layout is still inflated on the caller's thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast toast = new Toast(G.context);
            toast.setGravity(Gravity.BOTTOM, 0, 40);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        });

    }
}
