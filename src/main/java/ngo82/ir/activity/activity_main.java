/*
 * Hosts four tab fragments in one container and shows one at a time, and routes notification
 * messages to the video player or the content detail screen. On create it may set up in-app
 * billing and keep the user's purchases in G. It then adds every tab fragment, subscribes to
 * Firebase topics, gets storage permission before the local database is built, and styles the
 * bottom navigation. G.active is shared state that holds the visible fragment, and loadFragment
 * keeps it current. EventBus events reach this activity only between onStart and onStop.
 */
package ngo82.ir.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ngo82.ir.CustomTypefaceSpan;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.bazar.IabHelper;
import ngo82.ir.fragment.fragment_contents_page;
import ngo82.ir.fragment.fragment_help;
import ngo82.ir.fragment.fragment_mylibrary;
import ngo82.ir.fragment.fragment_myprofile;
import ngo82.ir.notification.MyMessage;
import ngo82.ir.notification.MyMessageEvent;
import ngo82.ir.notification.MyTargetHandler;
import ngo82.ir.notification.OpenedDeeplinkEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class activity_main extends AppCompatActivity {
    /**
     * Static and public, so one instance is shared through the class; the permission callback
     * below refreshes this same instance once the database exists.
     */
    public static Fragment fragment_mylibrary = new fragment_mylibrary();
    MyTargetHandler targetHandler = new MyTargetHandler();
    /**
     * Guards EventBus registration, because EventBus throws if a subscriber that is already
     * registered registers again.
     */
    private Boolean eventBusRegistered = false;
    Fragment home = new fragment_contents_page();
    Fragment profile = new fragment_myprofile();
    Fragment help = new fragment_help();
    boolean doubleBackToExitPressedOnce = false;
    public FragmentManager fm = getSupportFragmentManager();

    public activity_main() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the tabs' fragments are added anew below, so none is restored from a saved state
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // Billing is set up only when the stored flag is true and G.isAppAvailable() also passes;
        // otherwise G.mHelper2 keeps whatever value it already had.
        if ((G.isCafebazzar.getBoolean("isCafebazzar", false)) &&
            (G.isAppAvailable())) {
            G.mHelper2 = new IabHelper(this, G.rsa2);
            // set up in-app billing for Cafe Bazaar
            G.mHelper2.startSetup(result -> {
                if (result.isSuccess()) {
                    // Raw list of extra SKU ids whose details the inventory query also asks for.
                    List additionalSkuList = new ArrayList();
                    additionalSkuList.add("6");
                    additionalSkuList.add("7");
                    additionalSkuList.add("8");
                    additionalSkuList.add("9");

                    G.mHelper2.queryInventoryAsync(true, additionalSkuList, (result1, inv) -> {
                        if (result1.isSuccess()) {
                            // keep all purchases of the user
                            G.Purchase2 = inv.getAllPurchases();

                        } else {
                            // handle failure
                            Log.d("Error", "onQueryInventoryFinished Error");
                        }
                    });
                }
            });
        }

        // Each tab goes in its own transaction and every tab but home starts hidden, so tabs later
        // switch by hide and show without being rebuilt, and their views and state are kept.
        fm.beginTransaction().add(R.id.navigation_holder, fragment_mylibrary).hide(fragment_mylibrary).commit();
        fm.beginTransaction().add(R.id.navigation_holder, profile).hide(profile).commit();
        fm.beginTransaction().add(R.id.navigation_holder, help).hide(help).commit();
        fm.beginTransaction().add(R.id.navigation_holder, home).commit();
        //to detect active fragment on start
        G.active = home;

        // A notification can start the activity with a message. A video link that contains "http"
        // opens the player; any other link, including null or "", opens the detail screen by
        // numeric id.
        if (getIntent().hasExtra("message")) {
            MyMessage myMessage = (MyMessage) getIntent().getExtras().get("message");
            if (myMessage.getVideo_link() != null && !myMessage.getVideo_link().equals("") && myMessage.getVideo_link().contains("http")) {
                Intent intent = new Intent(this, activity_video_player.class);
                intent.putExtra("video_link", myMessage.getVideo_link());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, activity_content_detail.class);
                // A null id throws NullPointerException and a non-numeric id, such as "abc",
                // throws NumberFormatException.
                intent.putExtra("id", Integer.parseInt(Objects.requireNonNull(myMessage.getId())));
                startActivity(intent);
            }
        }

        FirebaseMessaging.getInstance().subscribeToTopic("all");
        // The grade preference falls back to "all", so a user with no stored grade subscribes to
        // the same topic twice.
        FirebaseMessaging.getInstance().subscribeToTopic(Objects.requireNonNull(G.grade.getString("grade","all")));
        // From API 23 the database is built in onRequestPermissionsResult, and only if the user
        // grants the permission. Older versions grant it at install time, so the database is built
        // here at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
        }else {

            G.makedb(this);
        }

        FrameLayout navigation_holder = findViewById(R.id.navigation_holder);
        navigation_holder.destroyDrawingCache();
        G.navigation = findViewById(R.id.navigation);
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("iransans", G.tf);
        // Wraps each whole title in the custom typeface span so the menu uses the app font.
        for (int i = 0; i < G.navigation.getMenu().size(); i++) {
            MenuItem menuItem = G.navigation.getMenu().getItem(i);
            SpannableStringBuilder spStr = new SpannableStringBuilder(menuItem.getTitle());
            spStr.setSpan(typefaceSpan, 0, spStr.length(), 0);
            menuItem.setTitle(spStr);
        }
        
        //just first time when activity start
        loadFragment(home);

        // Each tab logs its own analytics event and returns true so the item shows as selected;
        // unknown ids return false and leave the selection as it was.
        G.navigation.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.content:
                    FirebaseAnalytics.getInstance(G.context).logEvent("click_content_tab", null);
                    loadFragment(home);
                    return true;
                case R.id.library:
                    FirebaseAnalytics.getInstance(G.context).logEvent("click_library_tab", null);
                    loadFragment(fragment_mylibrary);
                    return true;
                case R.id.profile:
                    FirebaseAnalytics.getInstance(G.context).logEvent("click_profile_tab", null);
                    loadFragment(profile);
                    return true;
                case R.id.help:
                    FirebaseAnalytics.getInstance(G.context).logEvent("click_help_tab", null);
                    loadFragment(help);
                    return true;
            }
            return false;
        });
        // Selecting the content tab runs the listener above, so home is shown again and a
        // click_content_tab event is logged at startup.
        G.navigation.setSelectedItemId(R.id.content);
    }

    /**
     * Hides the fragment in G.active and shows the given one in a single transaction. Both must
     * already be added. If they are the same, as on the first call with home, the result is that
     * it stays visible. G.active is updated after the commit so the next call hides this fragment.
     */
    private void loadFragment(Fragment fragment) {
        // load fragment
        fm.beginTransaction()
                //hide last fragment
                .hide(G.active)
                //show fragment
                .show(fragment)
                .commit();

        //to detect active fragment
        G.active = fragment;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only this request. Only one permission is asked for, so grantResults[0] is its
        // result, and an empty array (a cancelled request) counts as denied.
        if (requestCode == G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                G.makedb(this);
                // the library tab was built before the database opened: refresh it as a swipe does
                View library = fragment_mylibrary.getView();
                // getView() is null until the library fragment has built its view, and then the
                // refresh is skipped.
                if (library != null) {
                    library.findViewById(R.id.Reading_msg).setVisibility(View.INVISIBLE);
                    ((fragment_mylibrary) fragment_mylibrary).Refresh_list();
                }
            } else {
                // permission denied, so no local database

                G.database = null;
            }
        }
    }

    /**
     * Delivered on the main thread. It routes the same way as a message extra in onCreate: a link
     * with "http" plays video, and anything else parses the id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenedDeeplinkEvent(final OpenedDeeplinkEvent event) {
        if (event.getVideo_link() != null && !event.getVideo_link().equals("") && event.getVideo_link().contains("http")) {
            Intent intent = new Intent(this, activity_video_player.class);
            intent.putExtra("video_link", event.getVideo_link());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, activity_content_detail.class);
            intent.putExtra("id", Integer.parseInt(Objects.requireNonNull(event.getId())));
            startActivity(intent);
        }
    }

    /**
     * Any MyMessageEvent, whatever its content, makes the handler look for pending in-app
     * messages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyMessageEvent(final MyMessageEvent event) {
        targetHandler.checkPendingInAppMessages(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits 1000 ms after resume before looking for pending in-app messages.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                targetHandler.checkPendingInAppMessages(activity_main.this);
            }
        }, 1000);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any exception is swallowed. An intent with no extras, where getExtras() is null, or one
        // with a non-MyMessage extra is ignored.
        try {
            MyMessage myMessage = (MyMessage) intent.getExtras().getSerializable("message");
            targetHandler.goToTarget(myMessage);
        } catch (Exception e) {
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    @Override
    public void onStop() {
        // Unregisters on every stop and clears the flag, so the next onStart registers again.
        EventBus.getDefault().unregister(this);
        eventBusRegistered = false;
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        // Back must be pressed twice within 2000 ms to leave. A press at 0 s shows the toast and a
        // press at 1.5 s exits. A second press at 2.5 s finds the flag already reset and shows the
        // toast again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "برای خروج مجدد دکمه بازگشت را بزنید.", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 111 with a returned Uri, opens that Uri as a PDF in an outside viewer.
        // NO_HISTORY keeps the viewer off the back stack.
        if (requestCode == 111) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        }

        // Pass on the activity result to the helper for handling
        if (G.mHelper2 == null) return;
        if (!G.mHelper2.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper: super already passed it on above
        } else {
            Log.d("TAG", "onActivityResult handled by IABUtil.");
        }
    }
}
