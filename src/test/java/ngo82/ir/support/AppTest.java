package ngo82.ir.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.activity.activity_main;
import ngo82.ir.fragment.fragment_mylibrary;

/** Base of the app's tests: the server stand-in reset, the app's shared statics fresh, waiting helpers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    @Before
    public void freshApp() {
        // start comes first because reset needs a server that answers; start reuses one already
        // running, so every test can call it.
        ServerStandIn.start();
        ServerStandIn.reset();
        // G's statics outlive a single test in this JVM; clearing them makes each test start as a
        // first launch.
        G.database = null;
        G.active = null;
        G.navigation = null;
        G.mHelper2 = null;
        G.contents_list.clear();
        G.contents_list_pagenum = 1;
        // A new fragment, so the static holds none tied to an earlier test's activity.
        activity_main.fragment_mylibrary = new fragment_mylibrary();
        // On a device the public folders (Downloads, Documents) sit under the external storage
        // root that GenericFileProvider's external-path names; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        // FileProvider keeps its roots in a static cache; each test has its own storage folders.
        try {
            // Reads a private field by name; if androidx renames it, every test fails here with
            // IllegalStateException.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void until(BooleanSupplier condition) {
        // 20 s in all, checking after each idle and sleeping 25 ms between tries; an interrupt
        // fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the latest CustomToast (or plain toast), or null. */
    public static String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        View view = toast.getView();
        // A custom toast puts its text in toast_txt, where the shadow's plain toast text does not
        // see it.
        if (view != null && view.findViewById(R.id.toast_txt) != null) {
            return ((TextView) view.findViewById(R.id.toast_txt)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Live threads that match: threads a queue or library starts and never stops. */
    public static long threads(Predicate<Thread> which) {
        // Counts every live thread in this JVM, not only those the current test started.
        return Thread.getAllStackTraces().keySet().stream().filter(which).count();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only what ConnectivityManager reports changes; sockets still reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Stores a logged-in user the way a successful login does. */
    public static void loggedIn(String userId, String token, String grade) {
        // apply writes to disk later, but readers of the same preferences see the values at once.
        G.is_login.edit().putBoolean("is_login", true).apply();
        G.is_login2.edit().putBoolean("is_login2", true).apply();
        G.user_id.edit().putString("user_id", userId).apply();
        G.token.edit().putString("token", token).apply();
        G.grade.edit().putString("grade", grade).apply();
    }
}
