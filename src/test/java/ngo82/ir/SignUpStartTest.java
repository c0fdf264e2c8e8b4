/*
 * Covers sign-up by SMS code and the splash start sequence under Robolectric: phone and code
 * checks, login storing the profile in G's preferences, the grade dialog, the version check with
 * forced and optional updates, the token check and the offline path. Sign-up tests go through
 * requestCode, which submits PHONE, waits for the 120-second countdown and checks ServerStandIn
 * recorded a code for that number. Splash tests set the login state with loggedIn and configure
 * ServerStandIn's version or failures first, then wait for a dialog or for the next started
 * activity with startedOnceReady.
 */
package ngo82.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ngo82.ir.activity.activity_main;
import ngo82.ir.activity.activity_screen_spalsh;
import ngo82.ir.activity.activity_sign_up;
import ngo82.ir.support.AppTest;
import ngo82.ir.support.ServerStandIn;

public class SignUpStartTest extends AppTest {

    /**
     * Eleven digits starting with 09, the form the phone rules accept.
     */
    private static final String PHONE = "09123334455";
    private static final String INVALID_PHONE = "شماره موبایل معتبر نمی باشد.";

    @Test
    public void signUpGetsCodeThenLogsInStoresProfileAndRestarts() {
        activity_sign_up signUp = Robolectric.setupActivity(activity_sign_up.class);
        requestCode(signUp);
        // Once a code is sent, the phone field and get-code button hide and the code field and
        // login button show.
        assertEquals(View.GONE, signUp.findViewById(R.id.btn_get_otp).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.btnlogin).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.input_layout_otp).getVisibility());
        assertEquals(View.GONE, signUp.findViewById(R.id.input_layout_phone).getVisibility());

        this.<EditText>view(signUp, R.id.input_otp).setText(ServerStandIn.lastSmsCode(PHONE));
        signUp.findViewById(R.id.btnlogin).performClick();
        // A successful login restarts the splash screen rather than opening the main screen
        // directly.
        Intent restart = startedOnceReady(signUp);

        assertEquals(activity_screen_spalsh.class.getName(), restart.getComponent().getClassName());
        assertTrue(G.is_login.getBoolean("is_login", false) && G.is_login2.getBoolean("is_login2", false));
        String userId = ServerStandIn.userIdForMobile(PHONE);
        assertEquals(userId, G.user_id.getString("user_id", ""));
        assertEquals(PHONE, G.mobile.getString("mobile", ""));
        // The "x" default shows a grade key was written, and written empty, for a user created
        // without a grade.
        assertEquals("", G.grade.getString("grade", "x"));
        assertFalse(G.token.getString("token", "").isEmpty());
        assertEquals(G.context.getString(R.string.success_login), lastToast());
    }

    @Test
    public void phoneRulesRefuseEmptyShortAndNot09Numbers() {
        activity_sign_up signUp = Robolectric.setupActivity(activity_sign_up.class);
        CustomTextInputLayout layout = view(signUp, R.id.input_layout_phone);
        // Each case pairs an input with its expected error: empty gives enter_mobile, ten digits
        // and a number starting 08 give the invalid-number text.
        String[][] cases = {
                {"", G.context.getString(R.string.enter_mobile)},
                {"0912333445", INVALID_PHONE},
                {"08123334455", INVALID_PHONE},
        };
        for (String[] c : cases) {
            this.<EditText>view(signUp, R.id.input_phone).setText(c[0]);
            signUp.findViewById(R.id.btn_get_otp).performClick();
            assertEquals(c[1], String.valueOf(layout.getError()));
            // No dialog may appear for any rejected number.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void loginRefusesEmptyCodeAndShowsServerMessageForWrongCode() {
        activity_sign_up signUp = Robolectric.setupActivity(activity_sign_up.class);
        requestCode(signUp);
        // Records the dialog count so the empty-code click can be shown to open no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        signUp.findViewById(R.id.btnlogin).performClick();
        assertEquals("کد را وارد کنید.", String.valueOf(this.<CustomTextInputLayout>view(signUp, R.id.input_layout_otp).getError()));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A wrong code shows the server's message as a toast, leaves the user logged out and
        // starts nothing.
        this.<EditText>view(signUp, R.id.input_otp).setText("00000");
        signUp.findViewById(R.id.btnlogin).performClick();
        until(() -> "کد وارد شده اشتباه است".equals(lastToast()));
        assertFalse(G.is_login.getBoolean("is_login", false));
        assertNull(nextStarted(signUp));
    }

    @Test
    public void helpAndCallButtons() {
        // The dial intent uses the number stored in mobile_contact_us.
        G.mobile_contact_us.edit().putString("mobile_contact_us", "02188887777").apply();
        activity_sign_up signUp = Robolectric.setupActivity(activity_sign_up.class);

        signUp.findViewById(R.id.btn_help).performClick();
        assertEquals(activity_help.class.getName(), nextStarted(signUp).getComponent().getClassName());

        signUp.findViewById(R.id.call).performClick();
        Intent dial = nextStarted(signUp);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02188887777", dial.getDataString());
    }

    @Test
    public void userWithoutGradeChoosesOneOnSplashThenUpdateCheckRuns() {
        // The user is created without a grade and logged in with an empty one, which makes the
        // splash ask for a grade.
        String userId = ServerStandIn.createUser(PHONE, null, null);
        loggedIn(userId, ServerStandIn.tokenFor(userId), "");
        // a splash closed during its wait asks nothing
        ActivityController<activity_screen_spalsh> closed = Robolectric.buildActivity(activity_screen_spalsh.class).setup();
        // The splash is closed during its wait, and the test then waits over 3000 ms so its delay
        // has elapsed; no dialog may appear.
        closed.get().finish();
        closed.pause().stop().destroy();
        long waited = System.currentTimeMillis() + 3000;
        until(() -> System.currentTimeMillis() > waited);
        assertNull(ShadowDialog.getLatestDialog());

        activity_screen_spalsh splash = Robolectric.setupActivity(activity_screen_spalsh.class);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Confirming with no grade chosen shows a toast and keeps the dialog open.
        dialog.findViewById(R.id.btn_grade).performClick();
        assertEquals("ابتدا پایه تحصیلی خودت رو انتخاب کن!", lastToast());
        assertTrue(dialog.isShowing());

        // Choosing haftom and confirming closes the dialog, stores grade "7" locally and on the
        // server, then opens main after the version check request.
        dialog.findViewById(R.id.haftom).performClick();
        dialog.findViewById(R.id.btn_grade).performClick();
        assertFalse(dialog.isShowing());
        Intent next = startedOnceReady(splash);

        assertEquals(activity_main.class.getName(), next.getComponent().getClassName());
        assertEquals("7", G.grade.getString("grade", ""));
        assertEquals("7", ServerStandIn.userGrade(userId));
        assertTrue(ServerStandIn.requestLog().stream().anyMatch(r -> r.contains("/settings/version")));
    }

    @Test
    public void newerForcedVersionShowsUpdateDialogWhoseButtonOpensLink() {
        // Version 22, marked forced: the dialog hides close, cannot be cancelled, and its button
        // opens the download link while staying shown.
        ServerStandIn.setVersion(22, true);
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        activity_screen_spalsh splash = Robolectric.setupActivity(activity_screen_spalsh.class);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("نسخه جدید با رفع اشکالات", this.<TextView>view(dialog, R.id.properties).getText().toString().trim());
        assertEquals(View.GONE, dialog.findViewById(R.id.close).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.btn_grade).performClick();
        Intent open = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://site.example/download/app.apk", open.getDataString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void optionalUpdateClosedGoesOnThroughTokenCheckToMain() {
        // The same version marked optional gives a cancelable dialog; closing it goes on through
        // the token check to main.
        ServerStandIn.setVersion(22, false);
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        activity_screen_spalsh splash = Robolectric.setupActivity(activity_screen_spalsh.class);
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.close).performClick();
        assertEquals(activity_main.class.getName(), startedOnceReady(splash).getComponent().getClassName());
        assertTrue(G.is_login.getBoolean("is_login", false));
    }

    @Test
    public void tokenCheckLogsOutOnlyWhenServerAnswers403() {
        // A single 500 from the token endpoint is not taken as logout, so main opens and the login
        // stays.
        ServerStandIn.failNext("/wp-json/wp/v3/users/getuserfromtoken", 500, 1);
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        activity_screen_spalsh splash = Robolectric.setupActivity(activity_screen_spalsh.class);
        assertEquals(activity_main.class.getName(), startedOnceReady(splash).getComponent().getClassName());
        assertTrue(G.is_login.getBoolean("is_login", false));

        // With an unknown token the splash restarts and the token, user id and login flag are
        // cleared, with the login_again toast.
        loggedIn(ServerStandIn.SUBSCRIBER_ID, "unknown-token", "9");
        splash = Robolectric.setupActivity(activity_screen_spalsh.class);
        Intent restart = startedOnceReady(splash);

        assertEquals(activity_screen_spalsh.class.getName(), restart.getComponent().getClassName());
        assertFalse(G.is_login.getBoolean("is_login", false));
        assertEquals("", G.token.getString("token", ""));
        assertEquals("", G.user_id.getString("user_id", ""));
        assertEquals(G.context.getString(R.string.login_again), lastToast());
    }

    @Test
    public void offlineLoggedInUserGetsMainScreenAfterWait() {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        // Offline, nothing starts at once; main opens only after the wait and the splash finishes.
        offline();
        activity_screen_spalsh splash = Robolectric.setupActivity(activity_screen_spalsh.class);
        assertNull(nextStarted(splash));

        assertEquals(activity_main.class.getName(), startedOnceReady(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private void requestCode(activity_sign_up signUp) {
        this.<EditText>view(signUp, R.id.input_phone).setText(PHONE);
        signUp.findViewById(R.id.btn_get_otp).performClick();
        TextView countdown = view(signUp, R.id.counttime);
        until(() -> countdown.getVisibility() == View.VISIBLE);
        // The countdown starts at 120 and becomes visible only after the code request succeeds.
        assertEquals("120", countdown.getText().toString());
        assertNotNull(ServerStandIn.lastSmsCode(PHONE));
    }

    private static Intent startedOnceReady(Activity activity) {
        // The one-element array lets the lambda keep the first non-null intent it saw.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = nextStarted(activity)) != null);
        return started[0];
    }

    /**
     * The cast is unchecked: a wrong T fails with ClassCastException where the caller uses the
     * result.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Dialog dialog, int id) {
        return (T) dialog.findViewById(id);
    }
}
