/*
 * Drives the app's main screen, its contents tab, the full-list screen, the content detail and the
 * video player under Robolectric, using ServerStandIn's posts and the shared static state in G.
 * Most tests start with launchMain, which logs in a grade-9 subscriber, optionally grants storage
 * and brings activity_main to visible, so G.database, G.active and G.navigation are set before
 * anything is clicked. Rows and details fill asynchronously, so tests wait with until on adapter
 * counts, cache-table row counts or view visibility before clicking. A click's result is then
 * checked through the next started intent, often by building the target activity from that intent.
 * Several tests go offline partway and reopen a screen to check it is rebuilt from the database
 * cache.
 */
package ngo82.ir;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import ngo82.ir.activity.activity_content_detail;
import ngo82.ir.activity.activity_contents_list;
import ngo82.ir.activity.activity_main;
import ngo82.ir.activity.activity_video_player;
import ngo82.ir.fragment.fragment_contents_page;
import ngo82.ir.fragment.fragment_help;
import ngo82.ir.fragment.fragment_myprofile;
import ngo82.ir.fragment.fragment_olum;
import ngo82.ir.fragment.fragment_riazi;
import ngo82.ir.support.AppTest;
import ngo82.ir.support.ServerStandIn;

/** The main screen, the contents tab, the full list, the content detail, the video player. */
public class MainContentsTest extends AppTest {

    // ---------------------------------------------------------------- main screen

    @Test
    public void mainScreenTabsSwitchStorageGrantOpensDatabaseAndBackTwiceExits() {
        // Granting here means the permission result runs before start(), so G.database already
        // exists when the first row answers arrive and can be cached.
        activity_main main = launchMain(true);
        assertNotNull(G.database);

        // G.active follows the shown fragment; tab clicks hide the previous fragment rather than
        // replace it, which is why the same home instance comes back on the content tab.
        Fragment home = G.active;
        assertTrue(home instanceof fragment_contents_page);
        tab(R.id.library);
        assertSame(activity_main.fragment_mylibrary, G.active);
        assertTrue(home.isHidden());
        assertFalse(G.active.isHidden());
        tab(R.id.profile);
        assertTrue(G.active instanceof fragment_myprofile);
        assertTrue(activity_main.fragment_mylibrary.isHidden());
        tab(R.id.help);
        assertTrue(G.active instanceof fragment_help);
        tab(R.id.content);
        assertSame(home, G.active);
        assertFalse(home.isHidden());

        // The first back press only warns with a toast and leaves the activity running; the second
        // one finishes it.
        main.onBackPressed();
        assertEquals("برای خروج مجدد دکمه بازگشت را بزنید.", lastToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // extras that carry no message (a launcher's) open nothing; a recreated screen keeps one of each tab
        ActivityController<activity_main> other = Robolectric.buildActivity(activity_main.class,
                new Intent().putExtra("from", "launcher")).setup();
        // Drains every started intent: only permission requests may appear, showing that a 'from'
        // extra without a message opens no other screen.
        for (Intent started; (started = nextStarted(other.get())) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
        // After recreate the manager must still hold exactly four fragments, one per tab; a larger
        // count would mean the tabs were added again instead of restored.
        other.recreate();
        assertEquals(4, other.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void deniedStorageLeavesNoDatabaseAndTheLibraryTabSaysSo() {
        activity_main main = launchMain(false);
        // Denial is delivered by hand because launchMain(false) leaves the storage request
        // unanswered.
        main.onRequestPermissionsResult(G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE,
                new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(G.database);
        tab(R.id.library);
        // With no database the library tab shows the permission_failed string in Reading_msg
        // instead of a list.
        TextView msg = main.findViewById(R.id.Reading_msg);
        assertEquals(main.getString(R.string.permission_failed), msg.getText().toString());
    }

    // ---------------------------------------------------------------- contents tab

    @Test
    public void contentsTabFillsGradeNineRowsCachesThemAndShowsThemOffline() {
        // Counts Volley dispatcher threads before launch so the later comparison shows the row
        // requests share one queue rather than each creating its own.
        long dispatchers = threads(t -> t instanceof NetworkDispatcher);
        activity_main main = launchMain(true);
        RecyclerView darsname = list(main, fragment_olum.class, R.id.darsname_list);
        RecyclerView answers = list(main, fragment_olum.class, R.id.pasokh_ketab_list);
        RecyclerView riaziTashrihi = list(main, fragment_riazi.class, R.id.tashrihi_list);
        // The expected counts are what ServerStandIn returns for grade nine: 2, 1 and 10 items in
        // the three lists.
        until(() -> count(darsname) == 2 && count(answers) == 1 && count(riaziTashrihi) == 10);
        // the rows' requests go through the app's one queue: no new dispatcher threads
        assertEquals(dispatchers, threads(t -> t instanceof NetworkDispatcher));
        // Each row is cached in its own table named contents_page plus the row number; page1 holds
        // the 2 darsname items and page5 the 10 tashrihi items.
        assertEquals(2, rows("contents_page1"));
        assertEquals(10, rows("contents_page5"));

        // Clicking a row opens activity_content_detail with the post id as the int extra "id".
        row(darsname, 0).performClick();
        Intent detail = nextStarted(main);
        assertEquals(activity_content_detail.class.getName(), detail.getComponent().getClassName());
        assertEquals(ServerStandIn.POST_ORDINARY, detail.getIntExtra("id", 0));

        // The screen is destroyed and the network cut, and the request count is recorded so the
        // relaunch can be shown to send no request.
        closeMain();
        offline();
        int requests = ServerStandIn.requestLog().size();
        activity_main again = launchMain(true);
        RecyclerView cachedDarsname = list(again, fragment_olum.class, R.id.darsname_list);
        RecyclerView cachedTashrihi = list(again, fragment_riazi.class, R.id.tashrihi_list);
        assertEquals(2, count(cachedDarsname));
        assertEquals(10, count(cachedTashrihi));
        assertEquals(requests, ServerStandIn.requestLog().size());
    }

    // ---------------------------------------------------------------- full list

    @Test
    public void moreOpensTheFullListWhichPagesCachesAndGoesBack() {
        activity_main main = launchMain(true);
        Fragment home = G.active;
        fragment_riazi riazi = page(main, fragment_riazi.class);
        // Waits until row 5 is cached so its more button has loaded data to hand on.
        until(() -> rows("contents_page5") == 10);
        riazi.getView().findViewById(R.id.more_tashrihi).performClick();
        Intent more = nextStarted(main);
        assertEquals(activity_contents_list.class.getName(), more.getComponent().getClassName());
        // All three extras travel as strings; row "5" matches the contents_page5 table the full
        // list reads and extends.
        assertEquals("3942", more.getStringExtra("categories"));
        assertEquals("5", more.getStringExtra("row"));
        assertEquals(main.getString(R.string.tashrihi), more.getStringExtra("title"));

        long dispatchers = threads(t -> t instanceof NetworkDispatcher);
        activity_contents_list screen = Robolectric.buildActivity(activity_contents_list.class, more).setup().get();
        RecyclerView list = screen.findViewById(R.id.content_list);
        // The adapter holds 12 items for the 10 entries in G.contents_list; the last position is
        // the footer with the load button, as footer() assumes.
        until(() -> count(list) == 12);
        assertEquals(10, G.contents_list.size());
        View load = footer(list).findViewById(R.id.load);
        assertEquals(View.VISIBLE, load.getVisibility());
        // Loading the next page adds two entries, so G.contents_list goes 10 to 12, the adapter 12
        // to 14, and the cache table grows to 12 rows; the load button is then hidden.
        load.performClick();
        until(() -> count(list) == 14);
        assertEquals(12, G.contents_list.size());
        assertEquals(12, rows("contents_page5"));
        assertEquals(View.GONE, footer(list).findViewById(R.id.load).getVisibility());
        assertEquals(dispatchers, threads(t -> t instanceof NetworkDispatcher));

        // Back finishes only the list screen; G.active stays on the contents page, so tab
        // switching still works afterwards.
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        assertSame(home, G.active);
        tab(R.id.profile);
        assertTrue(G.active instanceof fragment_myprofile);

        // offline the list is read back from the cache the contents tab stored (the last row: table 8)
        until(() -> rows("contents_page8") == 1);
        offline();
        // Offline, more_film opens the list for another row, and its 3 items can only come from
        // the cached table.
        riazi.getView().findViewById(R.id.more_film).performClick();
        activity_contents_list cached = Robolectric.buildActivity(activity_contents_list.class, nextStarted(main)).setup().get();
        assertEquals(3, count(cached.findViewById(R.id.content_list)));
    }

    // ---------------------------------------------------------------- content detail

    @Test
    public void contentDetailShowsTitleAndBodyWithSuggestionKeepsAnOfflineCopyAndShares() {
        // The suggestion is stored before launch; the detail body must contain it next to the post
        // text.
        G.suggest_msg.edit().putString("suggest_msg", "<p>VIP-SUGGESTION</p>").apply();
        launchMain(true);
        activity_content_detail detail = detail(ServerStandIn.POST_ORDINARY);
        CollapsingToolbarLayout toolbar = detail.findViewById(R.id.toolbar_layout);
        // The title arrives with the post response, so the test waits for a non-empty title before
        // reading it.
        until(() -> toolbar.getTitle() != null && toolbar.getTitle().length() > 0);
        assertEquals("درسنامه فصل اول علوم نهم", toolbar.getTitle().toString());
        // The body is taken from the WebView's last loadDataWithBaseURL call, the HTML built from
        // the post and the suggestion.
        String body = shadowOf((WebView) detail.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("متن نمونه برای آزمون.") && body.contains("VIP-SUGGESTION"));
        // Opening the post stores exactly one row for its id in the content table, the copy read
        // back offline below.
        assertEquals(1, DatabaseUtils.queryNumEntries(G.database, "content", "id=" + ServerStandIn.POST_ORDINARY));

        detail.findViewById(R.id.share).performClick();
        // The share result is waited for rather than read at once; it is a chooser whose wrapped
        // intent's text ends with ?p= and the post id.
        Intent share = waitForStarted(detail);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("?p=" + ServerStandIn.POST_ORDINARY));

        // Offline, the same post's title must still appear, read from the content table saved
        // above.
        offline();
        activity_content_detail cached = detail(ServerStandIn.POST_ORDINARY);
        assertEquals("درسنامه فصل اول علوم نهم",
                ((CollapsingToolbarLayout) cached.findViewById(R.id.toolbar_layout)).getTitle().toString());
    }

    @Test
    public void downloadableProductAsksForStorageThenDownloadsOnceThenOpensThePdf() throws IOException {
        // Storage is not granted, so the first read click shows the permission dialog instead of
        // downloading.
        launchMain(false);
        activity_content_detail detail = detail(ServerStandIn.POST_DOWNLOADABLE);
        View read = detail.findViewById(R.id.buy_pdf_btn);
        // buy_pdf becomes visible only after the product details load, so clicks before that would
        // test nothing.
        until(() -> detail.findViewById(R.id.buy_pdf).getVisibility() == View.VISIBLE);

        read.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.requsetpermission).performClick();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is set on the shadow application as well as delivered as a result, so later
        // permission checks in the activity pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE,
                new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // With permission, the click enqueues one DownloadManager request and records one row in
        // the downloaded table.
        read.performClick();
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(1, rows("downloaded"));

        // Creating the file in the public Downloads folder makes the third click open the PDF
        // instead of enqueueing again: the request count stays 1 and one reading row is added.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sample.pdf");
        pdf.getParentFile().mkdirs();
        assertTrue(pdf.createNewFile());
        read.performClick();
        Intent open = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(1, rows("reading"));
    }

    @Test
    public void vipOnlyProductOffersVipAndItsPaymentGoesToZarinPal() {
        launchMain(true);
        activity_content_detail detail = detail(ServerStandIn.POST_VIP_ONLY);
        // A VIP-only post shows the vip_users section and hides buy_pdf.
        until(() -> detail.findViewById(R.id.vip_users).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.buy_pdf).getVisibility());

        detail.findViewById(R.id.vip_users_btn).performClick();
        Dialog vip = ShadowDialog.getLatestDialog();
        // The payment button in the VIP dialog opens an ACTION_VIEW intent to the payment gateway.
        vip.findViewById(R.id.payment_btn).performClick();
        Intent pay = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().startsWith("https://gateway.example/"));
    }

    // ---------------------------------------------------------------- video player

    @Test
    public void filmTitleOpensThePlayerWithTheLinkTurnedToHttps() {
        activity_main main = launchMain(true);
        RecyclerView films = list(main, fragment_olum.class, R.id.film_list);
        until(() -> count(films) == 1);
        // Clicking a film row opens activity_video_player rather than the detail screen.
        row(films, 0).performClick();
        Intent play = nextStarted(main);
        assertEquals(activity_video_player.class.getName(), play.getComponent().getClassName());

        activity_video_player player = Robolectric.buildActivity(activity_video_player.class, play).setup().get();
        // The first child of andExoPlayerView is taken as a VideoView; its URI must be the https
        // form of the film link.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(R.id.andExoPlayerView)).getChildAt(0);
        assertEquals("https://site.example/wp-content/uploads/film.mp4", shadowOf(video).getVideoURIString());
    }

    // ---------------------------------------------------------------- helpers

    private ActivityController<activity_main> mainScreen;

    /** The main screen of a logged-in grade-9 subscriber; granted = the storage permission answered yes. */
    private activity_main launchMain(boolean granted) {
        // Logs in as the subscriber with grade "9", the grade the contents lists above are counted
        // for.
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        ActivityController<activity_main> controller = Robolectric.buildActivity(activity_main.class).create();
        // create() alone must already ask for storage, since the grant below answers that request.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        if (granted) {
            // answered at once, as for a user who granted it before: the rows' answers find the database
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
            controller.get().onRequestPermissionsResult(G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE,
                    new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Kept in mainScreen so closeMain can drive the same controller through pause, stop and
        // destroy.
        mainScreen = controller.start().postCreate(null).resume().visible();
        return mainScreen.get();
    }

    /**
     * Builds and sets up a detail screen for a post id, as a row click would.
     */
    private static activity_content_detail detail(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_content_detail.class).putExtra("id", id);
        return Robolectric.buildActivity(activity_content_detail.class, intent).setup().get();
    }

    /** Leaves the main screen the way the system does when the user closes the app. */
    private void closeMain() {
        mainScreen.pause().stop().destroy();
    }

    /**
     * Idling the main looper lets the fragment transactions commit before G.active and the hidden
     * states are checked.
     */
    private static void tab(int itemId) {
        G.navigation.findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the child fragments of each fragment_contents_page; an AssertionError names the
     * missing class so a lookup miss fails clearly.
     */
    private static <T extends Fragment> T page(FragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof fragment_contents_page) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(child)) return type.cast(child);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(FragmentActivity main, Class<? extends Fragment> type, int id) {
        return page(main, type).getView().findViewById(id);
    }

    /**
     * Returns 0 while no adapter is set, so until can poll before the first response without a
     * NullPointerException.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row's view at the adapter position, laid out on demand. */
    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 5000 by 5000 pixels binds enough rows for
        // findViewHolderForAdapterPosition; a position left unbound would return null and throw
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 5000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View footer(RecyclerView list) {
        // The footer is the last adapter position; with an empty adapter this asks for position
        // -1.
        return row(list, list.getAdapter().getItemCount() - 1);
    }

    /**
     * Counts rows in a cache table of G.database, so it needs storage granted and the database
     * open.
     */
    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(G.database, table);
    }

    private static Intent waitForStarted(Activity activity) {
        // The one-element array lets the lambda keep the first non-null intent it saw, which is
        // then returned.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = nextStarted(activity)) != null);
        return started[0];
    }
}
