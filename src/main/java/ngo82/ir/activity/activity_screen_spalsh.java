/*
 * Decides where the app goes at launch. It builds the shared database only when external-storage
 * write permission is granted, fades in the logo and shows the version label, then sends users
 * without both login flags to sign-up. For logged-in users, start_app waits on a background thread
 * and then, on the UI thread, does one of three things: opens a grade picker when no grade is
 * stored, passes control to the version-update request, or opens the main screen when offline. The
 * thread field links start_app to onDestroy. versionCode must be read in onCreate before start_app
 * uses it.
 */
package ngo82.ir.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.connect.connect_for_general_setting;
import ngo82.ir.connect.connect_for_getgrade;
import ngo82.ir.connect.connect_for_update_version;
import ngo82.ir.myHttpManager;

public class activity_screen_spalsh extends AppCompatActivity {
    /**
     * Holds the delay thread from start_app so onDestroy can interrupt it; null until start_app
     * runs, and stays null on the sign-up path.
     */
    Thread thread = null;
    /**
     * Stays null if the package lookup below fails; otherwise passed unchanged to the grade and
     * update-version requests.
     */
    Integer versionCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_spalsh);

        // Built before any login check, so it runs on every launch; no reference to it is kept.
        new connect_for_general_setting();

        // G.database is null whenever this permission is missing, so code that reads it must
        // handle null.
        if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            G.makedb(activity_screen_spalsh.this);
        } else {
            G.database = null;
        }

        ImageView logo = findViewById(R.id.logo);
        // Fades from fully transparent (0) to opaque (1) over 1000 ms, slowing toward the end.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(1000);
        logo.setAnimation(animation);

        TextView title = findViewById(R.id.title);
        title.setTypeface(G.tf_bold);

        TextView title2 = findViewById(R.id.title2);
        title2.setTypeface(G.tf_bold);

        TextView version = findViewById(R.id.version);
        version.setTypeface(G.tf);
        try {
            // The label is the version string resource, a space, then the version name passed
            // through G.Eng2FaForString; on lookup failure the label keeps its layout text.
            PackageInfo pInfo = G.context.getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(getString(R.string.version) + " " +
                    G.Eng2FaForString(pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // A second lookup for the numeric code; on failure versionCode stays null and is
            // passed on as null.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Each flag defaults to false when absent, so both must be stored as true to skip sign-up;
        // finish() keeps back navigation from returning to the splash.
        if (G.is_login.getBoolean("is_login", false) &&
                G.is_login2.getBoolean("is_login2", false)) {
            start_app();
        } else {
            startActivity(new Intent(activity_screen_spalsh.this, activity_sign_up.class));
            finish();
        }


    }

    /**
     * Connectivity is checked once, here, and picks the branch: online waits 2000 ms, offline 3000
     * ms. The sleep runs off the UI thread, and all dialog and navigation work is posted back with
     * runOnUiThread.
     */
    public void start_app() {
        if (myHttpManager.isOnline(G.context)) {
            thread = new Thread(() -> {
                try {
                    Thread.sleep(2000);
                    activity_screen_spalsh.this.runOnUiThread(() -> {
                        // The empty default covers a grade never stored; empty or "no" opens the
                        // picker, and any other value goes to the version check.
                        if (G.grade.getString("grade", "").equals("") ||
                                G.grade.getString("grade", "").equals("no")
                        ) {
                            final Dialog dialog = new Dialog(activity_screen_spalsh.this);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_grade);
                            // Back and outside taps cannot close it, so it closes only through a
                            // checked option and the button.
                            dialog.setCancelable(false);

                            Display display = getWindowManager().getDefaultDisplay();
                            int width;
                            Point size = new Point();
                            display.getSize(size);
                            width = size.x;

                            ConstraintLayout main_content = dialog.findViewById(R.id.main_content);
                            ViewGroup.LayoutParams params = main_content.getLayoutParams();
                            // Multiplying before dividing keeps precision: a 1080-pixel-wide
                            // display gives 1080 * 8 / 10 = 864 pixels.
                            params.width = width * 8 / 10;
                            main_content.setLayoutParams(params);

                            RadioButton sheshom = dialog.findViewById(R.id.sheshom);
                            RadioButton haftom = dialog.findViewById(R.id.haftom);
                            RadioButton hashtom = dialog.findViewById(R.id.hashtom);
                            RadioButton nohom = dialog.findViewById(R.id.nohom);
                            sheshom.setTypeface(G.tf);
                            haftom.setTypeface(G.tf);
                            hashtom.setTypeface(G.tf);
                            nohom.setTypeface(G.tf);

                            TextView title = dialog.findViewById(R.id.title);
                            Button btn_grade = dialog.findViewById(R.id.btn_grade);
                            title.setTypeface(G.tf_bold);
                            btn_grade.setTypeface(G.tf);

                            // Each checked option maps to the grade code sent with versionCode; with
                            // nothing checked the dialog stays open and only a toast is shown.
                            btn_grade.setOnClickListener(v -> {
                                if (haftom.isChecked()) {
                                    dialog.dismiss();
                                    new connect_for_getgrade("7", activity_screen_spalsh.this, versionCode);
                                } else if (hashtom.isChecked()) {
                                    dialog.dismiss();
                                    new connect_for_getgrade("8", activity_screen_spalsh.this, versionCode);
                                } else if (nohom.isChecked()) {
                                    dialog.dismiss();
                                    new connect_for_getgrade("9", activity_screen_spalsh.this, versionCode);
                                } else if (sheshom.isChecked()) {
                                    dialog.dismiss();
                                    new connect_for_getgrade("6", activity_screen_spalsh.this, versionCode);
                                } else {
                                    new CustomToast("\u0627\u0628\u062a\u062f\u0627 \u067e\u0627\u06cc\u0647 \u062a\u062d\u0635\u06cc\u0644\u06cc \u062e\u0648\u062f\u062a \u0631\u0648 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646!");
                                }
                            });

                            dialog.show();
                        } else {
                            // A stored grade skips the picker and goes straight to the
                            // update-version request.
                            new connect_for_update_version(activity_screen_spalsh.this
                                    , versionCode);
                        }
                    });
                } catch (InterruptedException e) {
                    // The sleep is interrupted when the splash is destroyed; no navigation happens.
                    e.printStackTrace();
                }
            });
        } else {
            // Offline launches skip both the grade and version requests, open the main screen
            // after 3000 ms and finish the splash.
            thread = new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    activity_screen_spalsh.this.runOnUiThread(() -> {
                        startActivity(new Intent(activity_screen_spalsh.this, activity_main.class));
                        finish();
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        }
        // Both branches assign thread before this line, so it is never null here.
        thread.start();
    }

    @Override
    protected void onDestroy() {
        // a splash closed during its wait routes nowhere
        if (thread != null) {
            // Interrupting the sleep throws InterruptedException in the worker, so its UI block is
            // never posted.
            thread.interrupt();
        }
        super.onDestroy();
    }
}
