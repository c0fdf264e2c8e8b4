/*
 * Drives the help screens, Firebase push handling, Cafe Bazaar in-app billing and several public
 * entry points through Robolectric on top of AppTest. Each test either logs a user in or builds a
 * host activity. It then acts on real views or calls service callbacks directly, and checks the
 * started intents, toasts, dialogs, notifications, preferences and the records kept by
 * ServerStandIn or BazaarBillingService. G keeps its state in static fields, so the @Before method
 * empties the billing service's owned purchases and G.Purchase2 before every test. The helpers at
 * the end build push payloads, find a started activity or the in-app dialog, and bind the billing
 * service for the app to use.
 */
package ngo82.ir;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ir.cafebazaar.standin.BazaarBillingService;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import ngo82.ir.activity.activity_content_detail;
import ngo82.ir.activity.activity_main;
import ngo82.ir.activity.activity_sign_up;
import ngo82.ir.activity.activity_video_player;
import ngo82.ir.bazar.Adapter;
import ngo82.ir.bazar.Purchase;
import ngo82.ir.connect.connect_for_reset_pass;
import ngo82.ir.fragment.fragment_contents;
import ngo82.ir.fragment.fragment_contents_page;
import ngo82.ir.fragment.fragment_help;
import ngo82.ir.notification.MyFirebaseMessagingService;
import ngo82.ir.notification.MyInAppMessageDialog;
import ngo82.ir.support.AppTest;
import ngo82.ir.support.ServerStandIn;

/** Help, push messages, Cafe Bazaar billing, and the public calls no screen starts. */
public class HelpPushBillingTest extends AppTest {

    /**
     * Help HTML with one image link. Both help views must load it wrapped exactly between
     * G.CssPish and G.CssPass, and its image link is the one that opens the zoom dialog instead of
     * a browser.
     */
    private static final String HELP = "<p>راهنما</p><a href=\"https://site.example/wp-content/uploads/help.png\">تصویر</a>";
    /**
     * Link the downloader fetches. The saved file is compared by length with
     * stubs/server/data/sample.pdf, and the same string must appear as download_link in the
     * downloaded table.
     */
    private static final String PDF = "https://site.example/wp-content/uploads/sample.pdf";
    /**
     * Toast text both billing tests expect whenever a Bazaar purchase is not accepted: when the
     * store cancels, when it answers OK without purchase data, and when it returns a purchase
     * whose signature fails.
     */
    private static final String UNPAID = "خطا در پرداخت";

    /**
     * Runs before every test. Without it, a purchase owned in an earlier test, or a Purchase2 list
     * set by an earlier setup, would let until(() -> G.Purchase2 != null) pass at once on stale
     * data.
     */
    @Before
    public void freshStore() {
        BazaarBillingService.clearOwnedForTest();
        // A null G.Purchase2 is what the billing tests wait to see replaced, so a non-null value
        // then proves this test's inventory query finished.
        G.Purchase2 = null;
    }

    // ---------------------------------------------------------------- help

    @Test
    public void helpTabAndHelpScreenShowTheHelpAndRouteItsLinks() {
        // Both the help tab and activity_help read this stored text. It must be in place before
        // the main screen is built.
        G.help.edit().putString("help", HELP).apply();
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        activity_main main = Robolectric.buildActivity(activity_main.class).setup().get();
        // Drops the activities started while the main screen was set up, so the nextStarted calls
        // below see only what the help links start.
        shadowOf(main).clearNextStartedActivities();
        G.navigation.findViewById(R.id.help).performClick();
        // Clicking the bottom-navigation item only posts the fragment switch. Idling the main
        // looper runs it, so G.active is the help fragment afterwards.
        shadowOf(getMainLooper()).idle();
        assertTrue(G.active instanceof fragment_help && G.active.isVisible());
        WebView tab = G.active.requireView().findViewById(R.id.help);
        // The WebView gets the help HTML as data with a base URL. Any change to the CSS wrapping
        // or to the stored key breaks this equality.
        assertEquals(G.CssPish + HELP + G.CssPass, shadowOf(tab).getLastLoadDataWithBaseURL().data);
        // The tab must route its links through ourWebViewClient, so it behaves like activity_help,
        // whose client the rest of the test exercises.
        assertTrue(shadowOf(tab).getWebViewClient() instanceof ourWebViewClient);

        activity_help screen = Robolectric.buildActivity(activity_help.class).setup().get();
        WebView web = screen.findViewById(R.id.help);
        assertEquals(G.CssPish + HELP + G.CssPass, shadowOf(web).getLastLoadDataWithBaseURL().data);
        WebViewClient links = shadowOf(web).getWebViewClient();

        // An uploaded image link is handled in the app (true) by showing a dialog with a zoomable
        // ImageViewTouch, and no activity is started.
        assertTrue(links.shouldOverrideUrlLoading(web, "https://site.example/wp-content/uploads/help.png"));
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        assertTrue(zoom.findViewById(R.id.image) instanceof ImageViewTouch);
        assertNull(nextStarted(screen));
        // another image link is loaded by the same Picasso: no new dispatcher thread
        long picassos = threads(t -> t.getName().equals("Picasso-Dispatcher"));
        // A second image link must reuse the same Picasso instance. If a new instance were built
        // per click, the Picasso-Dispatcher thread count would grow.
        assertTrue(links.shouldOverrideUrlLoading(web, "https://site.example/wp-content/uploads/help.png"));
        assertEquals(picassos, threads(t -> t.getName().equals("Picasso-Dispatcher")));

        // A link that is not an image is handed to the system as ACTION_VIEW on the same URL.
        assertTrue(links.shouldOverrideUrlLoading(web, "https://site.example/help-page/"));
        Intent outside = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://site.example/help-page/", outside.getDataString());

        // a link that no installed app opens does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // nothing resolves. The client must still return true, leave no started intent and not
        // throw.
        assertTrue(links.shouldOverrideUrlLoading(web, "nohandler:page"));
        assertNull(nextStarted(screen));
    }

    // ---------------------------------------------------------------- push messages

    @Test
    public void pushTokenIsStoredAndAnInAppMessageShowsOnTheMainScreenAndOpensItsContent() {
        // A logged-in subscriber with grade "9", the same setup the billing and news tests use.
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        // Building and creating the service gives an instance whose callbacks the test calls
        // directly, without Firebase delivering anything.
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onNewToken("push-token-1");
        SharedPreferences prefs = G.context.getSharedPreferences(G.context.getPackageName(), Context.MODE_PRIVATE);
        // onNewToken stores the push token under "token" in the preferences named after the
        // package.
        assertEquals("push-token-1", prefs.getString("token", null));

        // An IN_APP_MESSAGE that arrives while no main screen is open is parked under
        // PENDING_IN_APP_MESSAGE. Here the only check is that the stored text holds the id 2001.
        push.onMessageReceived(new RemoteMessage(message("IN_APP_MESSAGE", "2001", "")));
        assertTrue(prefs.getString("PENDING_IN_APP_MESSAGE", "").contains("2001"));

        activity_main main = Robolectric.buildActivity(activity_main.class).setup().get();
        // Moves the main looper clock on by one second, so any posted or delayed display of the
        // parked message runs before the dialog is looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        MyInAppMessageDialog dialog = inAppDialog(main);
        assertEquals("پیام تازه", ((TextView) dialog.requireView().findViewById(R.id.title)).getText().toString());
        // After the dialog is shown the parked entry is set to an empty string. A later main
        // screen therefore does not show the same message again.
        assertEquals("", prefs.getString("PENDING_IN_APP_MESSAGE", null));

        // With an empty video_link, the dialog button opens activity_content_detail with the push
        // id as the int extra "id".
        dialog.requireView().findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        Intent open = nextStarted(main);
        assertEquals(activity_content_detail.class.getName(), open.getComponent().getClassName());
        assertEquals(2001, open.getIntExtra("id", 0));
    }

    @Test
    public void inAppMessageArrivingWhileTheMainScreenIsOpenShowsAtOnceAndOpensItsVideo() {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        activity_main main = Robolectric.buildActivity(activity_main.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Showing that no dialog exists yet ensures the dialog found below came from the live push
        // and not from a parked one.
        assertNull(inAppDialog(main));

        String video = "https://content-host.example/film.mp4";
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message("IN_APP_MESSAGE", "2006", video)));
        // The dialog is added through the main looper, so it is idled before inAppDialog can find
        // it.
        shadowOf(getMainLooper()).idle();
        inAppDialog(main).requireView().findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        Intent play = nextStarted(main);
        // A non-empty video_link sends the button to the video player with the link as video_link,
        // instead of to the content detail.
        assertEquals(activity_video_player.class.getName(), play.getComponent().getClassName());
        assertEquals(video, play.getStringExtra("video_link"));
    }

    @Test
    public void otherPushTypesBecomeANotificationWhoseTapOpensTheContent() {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        // Any type other than IN_APP_MESSAGE, here NOTIFICATION, becomes a system notification
        // rather than a dialog.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message("NOTIFICATION", "2001", "")));

        NotificationManager nm = (NotificationManager) G.context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // contentView is a RemoteViews. Applying it into a throwaway FrameLayout inflates real
        // views, so the title and body TextViews can be read.
        View custom = shown.contentView.apply(G.context, new FrameLayout(G.context));
        assertEquals("پیام تازه", ((TextView) custom.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("متن پیام", ((TextView) custom.findViewById(R.id.tv_body)).getText().toString());

        // The tap's PendingIntent targets activity_main. That screen then forwards to the content,
        // which started finds among the screens it starts.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(activity_main.class.getName(), tap.getComponent().getClassName());
        activity_main main = Robolectric.buildActivity(activity_main.class, tap).setup().get();
        // activity_main may start other screens on launch before the detail screen, so started
        // skips intents until it reaches activity_content_detail.
        Intent open = started(main, activity_content_detail.class);
        assertEquals(2001, open.getIntExtra("id", 0));

        // a push with neither body nor film link still shows, and its tap opens the content
        Map<String, String> bare = message("NOTIFICATION", "2002", "");
        // The payload lacks both optional keys, so the service has to cope with message and
        // video_link being absent.
        bare.remove("message");
        bare.remove("video_link");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bare));
        // The notification at index 0 is read again after this second push, and its tap must carry
        // id 2002.
        Intent bareTap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        activity_main bareMain = Robolectric.buildActivity(activity_main.class, bareTap).setup().get();
        assertEquals(2002, started(bareMain, activity_content_detail.class).getIntExtra("id", 0));
    }

    // ---------------------------------------------------------------- Cafe Bazaar billing

    @Test
    public void bazaarBillingSetsUpOnTheMainScreenAndThePurchaseFromTheDetailEndsUnpaid() {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        // The store must be installed and bound before the main screen starts, or the billing
        // helper has nothing to connect to.
        installStore();
        // owned in the store but with a made-up signature: the app's key must not accept it
        BazaarBillingService.setOwnedForTest("8", "{\"productId\":\"8\",\"purchaseToken\":\"t-8\"}", "bWFkZS11cA==");
        Robolectric.buildActivity(activity_main.class).setup();
        // The main screen creates G.mHelper2 only because installStore turned isCafebazzar on.
        assertNotNull(G.mHelper2);
        until(() -> G.Purchase2 != null);
        // An empty list shows that sku 8, although the store owns it, was dropped before it
        // reached Purchase2.
        assertTrue(G.Purchase2.isEmpty());

        // POST_VIP_ONLY is content that shows the VIP offer. The offer becomes visible only after
        // the detail has loaded, so the test waits on its visibility.
        activity_content_detail detail = Robolectric.buildActivity(activity_content_detail.class,
                new Intent(G.context, activity_content_detail.class).putExtra("id", ServerStandIn.POST_VIP_ONLY)).setup().get();
        View offer = detail.findViewById(R.id.vip_users);
        until(() -> offer.getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.vip_users_btn).performClick();
        Intent buy = nextStarted(detail);
        assertEquals(BazaarBillingService.BUY_ACTION, buy.getAction());
        // The buy intent goes to the store's BUY_ACTION with sku "9".
        assertEquals("9", buy.getStringExtra("sku"));

        // A cancelled result whose data is the request itself, without RESPONSE_CODE or purchase
        // extras, must end as UNPAID, and the role must not gain vip.
        shadowOf(detail).receiveResult(buy, Activity.RESULT_CANCELED, buy);
        assertEquals(UNPAID, lastToast());
        assertFalse(G.user_role.getString("user_role", "").contains("vip"));
    }

    @Test
    public void profilePurchaseIsNotPaidByTheStoresAnswerNorByAForgedPurchase() {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        installStore();
        activity_main main = Robolectric.buildActivity(activity_main.class).setup().get();
        until(() -> G.Purchase2 != null);
        G.navigation.findViewById(R.id.profile).performClick();
        shadowOf(getMainLooper()).idle();
        View vipButton = G.active.requireView().findViewById(R.id.vip_btn);

        // The profile's VIP button goes through the same store flow as the detail screen.
        vipButton.performClick();
        Intent buy = nextStarted(main);
        // RESULT_OK alone is not enough: the returned data carries no purchase, so the purchase
        // still ends as UNPAID.
        shadowOf(main).receiveResult(buy, Activity.RESULT_OK, buy);
        assertEquals(UNPAID, lastToast());

        // Clears the earlier toast, so lastToast below can only report the forged attempt.
        ShadowToast.reset();
        vipButton.performClick();
        // A response code of 0 (success) with sku 9, but a signature the app's key does not
        // verify. Verifying the signature, not the code, is what must reject it.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"9\",\"purchaseToken\":\"forged\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "bWFkZS11cA==");
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, forged);
        assertEquals(UNPAID, lastToast());
    }

    // ---------------------------------------------------------------- public calls no screen starts

    @Test
    public void encryptorDownloaderAsksForStorageThenSavesRecordsAndOpensThePdf() {
        // activity_help serves only as a host Activity for the downloader.
        activity_help host = Robolectric.buildActivity(activity_help.class).setup().get();
        // Opens G.database on this host, so the downloaded table can be counted below.
        G.makedb(host);
        // Without storage permission, the constructor shows a dialog whose requsetpermission
        // button asks for WRITE_EXTERNAL_STORAGE under G's request code.
        new Encryptor_Downloader(PDF, host, "sample.pdf", "https://site.example/wp-content/uploads/green.png", "جزوه", 3001);
        ShadowDialog.getLatestDialog().findViewById(R.id.requsetpermission).performClick();
        assertEquals(G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE, shadowOf(host).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same call starts the download and shows a progress
        // dialog instead.
        new Encryptor_Downloader(PDF, host, "sample.pdf", "https://site.example/wp-content/uploads/green.png", "جزوه", 3001);
        Dialog progress = ShadowDialog.getLatestDialog();
        View open = progress.findViewById(R.id.open);
        // The test waits for both the open button and the downloaded row, since either one can
        // appear before the other.
        until(() -> open.getVisibility() == View.VISIBLE && DatabaseUtils.queryNumEntries(G.database, "downloaded") == 1);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar2)).getProgress());
        // The progress dialog is widened to at least 90% of the screen width.
        assertTrue(progress.getWindow().getDecorView().getWidth() >= 0.9 * host.getResources().getDisplayMetrics().widthPixels);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "hamkelasi/files/sample.pdf");
        // The file under Documents/hamkelasi/files must have exactly as many bytes as the file the
        // server sends.
        assertEquals(new File("stubs/server/data/sample.pdf").length(), saved.length());
        // Exactly one row is keyed by product id 3001 and the PDF link, so one download records
        // one row.
        assertEquals(1, DatabaseUtils.queryNumEntries(G.database, "downloaded", "product_id=3001 AND download_link=?", new String[]{PDF}));

        open.performClick();
        Intent read = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals("application/pdf", read.getType());
    }

    @Test
    public void resetPasswordTextsAKnownUserAndRejectsAnUnknownOne() {
        activity_sign_up host = Robolectric.buildActivity(activity_sign_up.class).setup().get();
        // The constructor starts the request by itself. A known mobile gets a reset code recorded
        // by ServerStandIn and a reset_pass_sms toast.
        new connect_for_reset_pass(ServerStandIn.SUBSCRIBER_MOBILE, host);
        until(() -> host.getString(R.string.reset_pass_sms).equals(lastToast()));
        assertNotNull(ServerStandIn.lastSmsCode(ServerStandIn.SUBSCRIBER_MOBILE));

        // An unregistered number is answered with the wrong_phone_user toast.
        new connect_for_reset_pass("09129999999", host);
        until(() -> host.getString(R.string.wrong_phone_user).equals(lastToast()));
    }

    @Test
    public void newsAdapterPurchaseAdapterAndContentsFragmentShowTheirItems() throws Exception {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        activity_help host = Robolectric.buildActivity(activity_help.class).setup().get();
        ArrayList<Contents_page> items = new ArrayList<>();
        // A single item with id 2001 whose title has ASCII digits.
        items.add(new Contents_page(2001, "درس 12", "", null, "", 0, "0", false, ""));
        RecyclerAdapter_news_article news = new RecyclerAdapter_news_article(items, host, host);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // Creating and binding the holder by hand drives the adapter without a layout pass.
        RecyclerAdapter_news_article.ItemsViewHolder row = news.createViewHolder(list, 0);
        news.bindViewHolder(row, 0);
        // ASCII digits in the title are shown as Persian digits.
        assertEquals("درس ۱۲", row.title.getText().toString());
        row.itemView.performClick();
        // Tapping the row starts the content screen with the item's id.
        assertEquals(2001, nextStarted(host).getIntExtra("id", 0));

        // These purchases have a token but no productId, so each sku is the empty string. Each
        // row's TextView shows the purchase token.
        Adapter purchases = new Adapter(host, R.layout.purchase, List.of(
                new Purchase("inapp", "{\"purchaseToken\":\"token-6\"}", ""), new Purchase("inapp", "{\"purchaseToken\":\"token-7\"}", "")));
        assertEquals("token-6", ((TextView) purchases.getView(0, null, list)).getText().toString());
        assertEquals("token-7", ((TextView) purchases.getView(1, null, list)).getText().toString());

        // commitNow attaches fragment_contents at once. It places fragment_contents_page in
        // content_holder only once the looper is idled.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new fragment_contents()).commitNow();
        shadowOf(getMainLooper()).idle();
        Fragment page = host.getSupportFragmentManager().findFragmentById(R.id.content_holder);
        assertTrue(page instanceof fragment_contents_page);
        TabLayout tabs = page.requireView().findViewById(R.id.tabs);
        // The first two tabs use custom TextViews holding the expected category names.
        assertEquals("ریاضی", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("علوم تجربی", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> message(String type, String id, String videoLink) {
        // Every payload has the same title and body and an empty image. Tests vary only type, id
        // and video_link, or remove keys to cover missing fields.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", "پیام تازه");
        data.put("message", "متن پیام");
        data.put("image", "");
        data.put("id", id);
        data.put("video_link", videoLink);
        return data;
    }

    /** The started activity of that class (Robolectric hands the started intents back newest first). */
    private static Intent started(Activity activity, Class<?> screen) {
        // Each nextStarted call takes an intent off the queue, so intents before the match are
        // discarded. The loop ends when nextStarted gives null.
        for (Intent i; (i = nextStarted(activity)) != null; ) {
            // Implicit intents have no component and are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /**
     * Returns the first MyInAppMessageDialog among the main screen's fragments, or null, so a test
     * can assert that none is shown.
     */
    private static MyInAppMessageDialog inAppDialog(activity_main main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyInAppMessageDialog) return (MyInAppMessageDialog) f;
        }
        return null;
    }

    /** Installs the store stand-in and binds its billing service, and turns the Cafe Bazaar setting on. */
    private static void installStore() {
        // Makes the app take the Cafe Bazaar path when it sets up billing.
        G.isCafebazzar.edit().putBoolean("isCafebazzar", true).apply();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = BazaarBillingService.STORE_PACKAGE;
        // Registering a PackageInfo under STORE_PACKAGE makes the package manager report the store
        // as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
        BazaarBillingService service = Robolectric.buildService(BazaarBillingService.class).create().get();
        Intent bind = new Intent(BazaarBillingService.BIND_ACTION).setPackage(BazaarBillingService.STORE_PACKAGE);
        // From now on, binding with this intent hands the app the binder of this
        // BazaarBillingService instance, so billing calls run in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(BazaarBillingService.STORE_PACKAGE, BazaarBillingService.class.getName()), service.onBind(bind));
    }
}
