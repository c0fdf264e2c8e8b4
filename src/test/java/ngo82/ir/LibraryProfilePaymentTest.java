/*
 * Tests the library tab, the profile tab, profile editing, logout and the contact dialog, and
 * ZarinPal payments for VIP membership and for WooCommerce orders. They run against ServerStandIn
 * and ZarinPal's test hooks (lastAuthority, setPaid, returnUri). mainScreen builds the main screen
 * of a logged-in user with storage access, and tab switches the bottom navigation and returns the
 * view of G.active. An order payment is made with orderPayment and then returned through
 * orderReturn, which first checks that the return link resolves only to activity_payment_order.
 * activity_main keeps fragment_mylibrary in a static field, so tests that build a second main
 * screen replace that field first.
 */
package ngo82.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zarinpal.ewallets.purchase.PaymentRequest;
import com.zarinpal.ewallets.purchase.ZarinPal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import ngo82.ir.activity.activity_edit_profile;
import ngo82.ir.activity.activity_main;
import ngo82.ir.activity.activity_payment_order;
import ngo82.ir.activity.activity_payment_vip_user;
import ngo82.ir.activity.activity_screen_spalsh;
import ngo82.ir.fragment.fragment_mylibrary;
import ngo82.ir.support.AppTest;
import ngo82.ir.support.ServerStandIn;

public class LibraryProfilePaymentTest extends AppTest {

    /** The main screen of a logged-in grade-9 subscriber who granted storage (so G.database is open). */
    private activity_main mainScreen() {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        // The permission is granted before setup, so the main screen does not stop at a permission
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity_main main = Robolectric.buildActivity(activity_main.class).setup().get();
        // Robolectric does not deliver permission results by itself. The result handler is called
        // by hand with a grant, and that call opens G.database.
        main.onRequestPermissionsResult(G.WRITE_EXTERNAL_STORAGE_PERMISSION_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the work the handler and setup posted, so the tabs are ready when the test first
        // clicks them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void libraryListsReadingAndDownloadedBooksAndOpensPdfs() throws Exception {
        activity_main main = mainScreen();
        View library = tab(main, R.id.library);
        // The library tab makes the static fragment_mylibrary the active fragment.
        assertSame(activity_main.fragment_mylibrary, G.active);
        // With no reading rows, the empty_reading message is shown.
        assertEquals(main.getString(R.string.empty_reading), text(library, R.id.Reading_msg));

        // The swipe's listener runs at the end of the spinner's view animation, which Robolectric
        // never draws, so the swipe hands it on here.
        SwipeRefreshLayout swipe = library.findViewById(R.id.swipeRefreshLayout);
        // The listener is read through reflection from the private mListener field. A renamed
        // field in androidx breaks this lookup.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refreshing with nothing to read keeps the empty message visible.
        assertEquals(main.getString(R.string.empty_reading), text(library, R.id.Reading_msg));
        assertEquals(View.VISIBLE, library.findViewById(R.id.Reading_msg).getVisibility());

        // A finished download stands in the downloaded table.
        ContentValues row = new ContentValues();
        row.put("title", "Sample 9");
        row.put("featured_media", "https://site.example/wp-content/uploads/sample.jpg");
        row.put("product_id", ServerStandIn.POST_DOWNLOADABLE);
        row.put("download_link", "https://site.example/wp-content/uploads/sample.pdf");
        // A row written straight into the table, the same kind of row a finished download leaves.
        G.database.insert("downloaded", null, row);

        library.findViewById(R.id.downloaded_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View downloaded = G.active.getView();
        assertEquals(main.getString(R.string.downloaded_files), text(downloaded, R.id.app_bar_title));
        RecyclerView list = downloaded.findViewById(R.id.downloaded_list);
        // The list shows that row, with its ASCII digit turned into a Persian digit.
        assertEquals(1, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sample ۹", text(first, R.id.title));

        first.findViewById(R.id.item).performClick();
        Intent pdf = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The PDF is offered through the ngo82.ir.provider content URI with read permission
        // granted, so another app can open the file.
        assertEquals("content", pdf.getData().getScheme());
        assertEquals("ngo82.ir.provider", pdf.getData().getAuthority());
        assertTrue(pdf.getData().getPath().endsWith("/sample.pdf"));
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Back on the library, the book stands in the reading list.
        downloaded.findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View again = G.active.getView();
        RecyclerView reading = again.findViewById(R.id.reading_list);
        // Before the PDF was opened the reading list was empty. Opening it is what put the book
        // there.
        assertEquals(1, reading.getAdapter().getItemCount());
        assertEquals("Sample ۹", text(reading.findViewHolderForAdapterPosition(0).itemView, R.id.title));

        // Browse: the picker answers under request 111 and the file opens as a PDF.
        again.findViewById(R.id.Browse_layout).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // Browse starts a chooser for result under request code 111, with the ACTION_GET_CONTENT
        // intent inside EXTRA_INTENT.
        assertEquals(111, picker.requestCode);
        Intent getContent = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // a picker that serves PDFs is offered
        ComponentName pdfPicker = new ComponentName("com.example.files", "com.example.files.Picker");
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pdfs.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(pdfPicker);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(pdfPicker, pdfs);
        // Exactly one match with a filter for application/pdf only, which shows that the
        // get-content intent asks for PDFs.
        assertEquals(1, main.getPackageManager().queryIntentActivities(getContent, 0).size());
        Uri picked = Uri.parse("file:///sdcard/Download/book.pdf");
        // The picker's Uri is passed on unchanged, without a provider, as an ACTION_VIEW with the
        // PDF type.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent opened = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(picked, opened.getData());
        assertEquals("application/pdf", opened.getType());
    }

    /** The stored profile of the seeded subscriber, as a login stores it. */
    private static void storedProfile() {
        // The five preferences the profile tab reads, filled the way a login stores them.
        G.first_name.edit().putString("first_name", "کاربر").apply();
        G.last_name.edit().putString("last_name", "عادی").apply();
        G.username.edit().putString("username", ServerStandIn.SUBSCRIBER_MOBILE).apply();
        G.user_email.edit().putString("user_email", "09120000101@site.example").apply();
        G.user_role.edit().putString("user_role", "subscriber").apply();
    }

    private static View tab(activity_main main, int id) {
        // Idling after the click lets the fragment switch finish, so G.active is the new tab.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return G.active.getView();
    }

    private static void assertLauncherRestart(Activity from) {
        Intent restart = nextStarted(from);
        assertEquals(activity_screen_spalsh.class.getName(), restart.getComponent().getClassName());
        // The restart goes to the splash screen with FLAG_ACTIVITY_CLEAR_TOP, and the screen it
        // started from is finishing.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(from.isFinishing());
    }

    @Test
    public void profileShowsStoredUserAndEditProfileSavesOnServer() {
        storedProfile();
        activity_main main = mainScreen();
        View profile = tab(main, R.id.profile);
        // Each label joins a fixed prefix to the stored value. Grade "9" and role subscriber
        // appear as their names, and the VIP badge stays INVISIBLE.
        assertEquals("کاربر عادی", text(profile, R.id.name));
        assertEquals("نام کاربری یا تلفن همراه: 09120000101", text(profile, R.id.username));
        assertEquals("پست الکترونیک:  09120000101@site.example", text(profile, R.id.mail_title));
        assertEquals("مقطع تحصیلی: نهم", text(profile, R.id.grade));
        assertEquals("نوع عضویت: عادی", text(profile, R.id.vip_txt));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.vip).getVisibility());

        profile.findViewById(R.id.edit_profile).performClick();
        Intent edit = nextStarted(main);
        assertEquals(activity_edit_profile.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the intent the profile started, so any extras on it reach the
        // editor.
        activity_edit_profile editor = Robolectric.buildActivity(activity_edit_profile.class, edit).setup().get();
        EditText first = editor.findViewById(R.id.first_name);
        EditText last = editor.findViewById(R.id.last_name);
        assertEquals("کاربر", first.getText().toString());
        // The nohom radio is preselected for the stored grade 9. Clicking sheshom below saves
        // grade "6".
        assertTrue(((RadioButton) editor.findViewById(R.id.nohom)).isChecked());
        first.setText("سارا");
        last.setText("احمدی");
        editor.findViewById(R.id.sheshom).performClick();
        editor.findViewById(R.id.save).performClick();

        // The grade preference changes only after the server answers, so reaching "6" shows the
        // save went through.
        until(() -> "6".equals(G.grade.getString("grade", "")));
        assertEquals("6", ServerStandIn.userGrade(ServerStandIn.SUBSCRIBER_ID));
        assertEquals("سارا", ServerStandIn.user(ServerStandIn.SUBSCRIBER_ID).get("first_name").getAsString());
        assertEquals("سارا", G.first_name.getString("first_name", ""));
        assertEquals("احمدی", G.last_name.getString("last_name", ""));
        // The display name is stored as first name, a space, then last name.
        assertEquals("سارا احمدی", G.user_display_name.getString("user_display_name", ""));
        assertEquals(editor.getString(R.string.succsess_edit_profile), lastToast());
        assertLauncherRestart(editor);
        // The static field still holds the first main screen's fragment. A fresh instance keeps
        // the rebuilt main screen from reusing it.
        activity_main.fragment_mylibrary = new fragment_mylibrary();
        View restarted = tab(Robolectric.buildActivity(activity_main.class).setup().get(), R.id.profile);
        assertEquals("مقطع تحصیلی: ششم", text(restarted, R.id.grade));
    }

    @Test
    public void editProfileServerErrorKeepsUserAndUnknownTokenLogsOut() {
        loggedIn(ServerStandIn.SUBSCRIBER_ID, ServerStandIn.SUBSCRIBER_TOKEN, "9");
        activity_edit_profile editor = Robolectric.buildActivity(activity_edit_profile.class).setup().get();
        // The next edit request fails with status 500 once. The user stays logged in, gets
        // error_in_connecting, and no screen starts.
        ServerStandIn.failNext("/wp-json/wp/v2/users/edit", 500, 1);
        editor.findViewById(R.id.save).performClick();
        until(() -> editor.getString(R.string.error_in_connecting).equals(lastToast()));
        assertTrue(G.is_login.getBoolean("is_login", false));
        assertNull(nextStarted(editor));

        // A token the server does not know makes the save log out: the login flag and token are
        // cleared and login_again is shown.
        G.token.edit().putString("token", "unknown-token").apply();
        editor.findViewById(R.id.save).performClick();
        until(() -> !G.is_login.getBoolean("is_login", false));
        assertEquals("", G.token.getString("token", ""));
        assertEquals(editor.getString(R.string.login_again), lastToast());
        // The server grade is still "9", so the refused request changed nothing.
        assertEquals("9", ServerStandIn.userGrade(ServerStandIn.SUBSCRIBER_ID));
        assertLauncherRestart(editor);
    }

    @Test
    public void profileLibraryShortcutContactUsAndLogout() {
        storedProfile();
        G.mobile_contact_us.edit().putString("mobile_contact_us", "02100000000").apply();
        G.email_contact_us.edit().putString("email_contact_us", "info@site.example").apply();
        activity_main main = mainScreen();
        View profile = tab(main, R.id.profile);

        profile.findViewById(R.id.my_library_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The library shortcut also moves the bottom-navigation selection, so both the menu and
        // G.active point at the library.
        assertEquals(R.id.library, G.navigation.getSelectedItemId());
        assertTrue(activity_main.fragment_mylibrary.isVisible());
        assertSame(activity_main.fragment_mylibrary, G.active);

        // The profile view is fetched again, because the shortcut switched away from the profile
        // tab.
        profile = tab(main, R.id.profile);
        profile.findViewById(R.id.contactus).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact.isShowing());
        // The dialog shows the mobile number with Persian digits, while the dial intent below uses
        // the stored ASCII number.
        assertEquals("۰۲۱۰۰۰۰۰۰۰۰", ((TextView) contact.findViewById(R.id.mobile)).getText().toString());
        contact.findViewById(R.id.call).performClick();
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:02100000000"), call.getData());
        contact.findViewById(R.id.mailtongo).performClick();
        Intent mail = nextStarted(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:info@site.example"), mail.getData());
        contact.findViewById(R.id.smstongo).performClick();
        Intent sms = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());

        // Logout clears the login flag, token and user id at once, without waiting on the server,
        // and restarts at the splash screen.
        profile.findViewById(R.id.logout).performClick();
        assertFalse(G.is_login.getBoolean("is_login", false));
        assertEquals("", G.token.getString("token", ""));
        assertEquals("", G.user_id.getString("user_id", ""));
        assertLauncherRestart(main);
    }

    @Test
    public void vipPaymentThroughZarinPalMakesUserVip() {
        storedProfile();
        // The VIP dialog reads the merchant id and the amount from these two preferences.
        G.MerchantID.edit().putString("MerchantID", "STANDIN-MERCHANT-0001").apply();
        G.VipAmount.edit().putString("VipAmount", "49000").apply();
        activity_main main = mainScreen();
        tab(main, R.id.profile).findViewById(R.id.vip_btn).performClick();
        Dialog vip = ShadowDialog.getLatestDialog();
        // The amount appears in the message with Persian digits.
        assertTrue(((TextView) vip.findViewById(R.id.msg)).getText().toString().contains("۴۹۰۰۰"));
        vip.findViewById(R.id.payment_btn).performClick();
        assertFalse(vip.isShowing());

        // The authority of the request the payment button just made; it ends the gateway link the
        // browser opens.
        String authority = ZarinPal.lastAuthority();
        Intent gateway = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        assertEquals(Uri.parse("https://gateway.example/pg/StartPay/" + authority), gateway.getData());

        // The gateway sends the browser back to the app's return link.
        Intent back = new Intent(Intent.ACTION_VIEW, ZarinPal.returnUri(authority)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The return link that ZarinPal builds for this authority must resolve to
        // activity_payment_vip_user alone.
        assertEquals(activity_payment_vip_user.class.getName(), handlerOf(back));

        activity_payment_vip_user unpaid = Robolectric.buildActivity(activity_payment_vip_user.class, back).setup().get();
        // Before setPaid, verification fails: the status shows faild_payment and no reference
        // number is shown.
        assertEquals(unpaid.getString(R.string.faild_payment), text(unpaid.getWindow().getDecorView(), R.id.status));
        assertEquals(View.GONE, unpaid.findViewById(R.id.refnumber).getVisibility());

        ZarinPal.setPaid(authority);
        activity_payment_vip_user paid = Robolectric.buildActivity(activity_payment_vip_user.class, back).setup().get();
        assertEquals(paid.getString(R.string.success_payment), text(paid.getWindow().getDecorView(), R.id.status));
        // A verified payment shows a numeric transaction number, and the role becomes vip both
        // locally and on the server.
        assertTrue(text(paid.getWindow().getDecorView(), R.id.refnumber).matches("شماره تراکنش: \\d+"));
        until(() -> "vip".equals(G.user_role.getString("user_role", "")));
        assertEquals("vip", ServerStandIn.userRole(ServerStandIn.SUBSCRIBER_ID));

        // The next start of the main screen shows the membership.
        activity_main.fragment_mylibrary = new fragment_mylibrary();
        View profile = tab(mainScreen(), R.id.profile);
        assertEquals("نوع عضویت: ویژه", text(profile, R.id.vip_txt));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.vip).getVisibility());
        // A VIP user sees the badge, and the buy button is hidden.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.vip_btn).getVisibility());
    }

    /** A payment the test makes for an order through ZarinPal's own API; answers its authority. */
    private static String orderPayment(int orderId) {
        // Calls ZarinPal's API directly, as the order flow would, with a fixed amount of 15000.
        PaymentRequest request = ZarinPal.getPaymentRequest();
        request.setMerchantID("STANDIN-MERCHANT-0001");
        request.setAmount(15000);
        request.setDescription("order " + orderId);
        // The order id is the last segment of the callback URL.
        request.setCallbackURL("return://ngo82_zarinpalpayment_order/" + orderId);
        // The listener does nothing; the authority is read from the request once startPayment has
        // set it.
        ZarinPal.getPurchase(G.context).startPayment(request, (status, authority, gatewayUri, intent) -> { });
        return request.getAuthority();
    }

    private static String handlerOf(Intent link) {
        List<ResolveInfo> handlers = G.context.getPackageManager().queryIntentActivities(link, 0);
        // Requiring exactly one handler makes an ambiguous or missing manifest entry fail here.
        assertEquals(1, handlers.size());
        return handlers.get(0).activityInfo.name;
    }

    private static activity_payment_order orderReturn(String authority) {
        Intent back = new Intent(Intent.ACTION_VIEW, ZarinPal.returnUri(authority)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(activity_payment_order.class.getName(), handlerOf(back));
        return Robolectric.buildActivity(activity_payment_order.class, back).setup().get();
    }

    private static void wooCommerceKeys(String key, String secret) {
        // These keys sign the WooCommerce order update; a wrong key makes the server refuse it.
        G.ConsumerKey.edit().putString("ConsumerKey", key).apply();
        G.ConsumerSecret.edit().putString("ConsumerSecret", secret).apply();
    }

    @Test
    public void paidOrderReturnCompletesTheOrder() {
        wooCommerceKeys(ServerStandIn.CONSUMER_KEY, ServerStandIn.CONSUMER_SECRET);
        String authority = orderPayment(ServerStandIn.ORDER_PENDING);
        ZarinPal.setPaid(authority);
        activity_payment_order order = orderReturn(authority);
        assertEquals(order.getString(R.string.success_payment), text(order.getWindow().getDecorView(), R.id.status));
        TextView serverStatus = order.findViewById(R.id.serverstatus);
        // The server's answer is written into serverstatus later, so the test waits for any text
        // before comparing.
        until(() -> serverStatus.getText().length() > 0);
        assertEquals("completed", serverStatus.getText().toString());
        // A verified payment marks the order completed locally and on the server.
        assertEquals("completed", ServerStandIn.orderStatus(ServerStandIn.ORDER_PENDING));
    }

    @Test
    public void unpaidOrderFailsAndWrongKeysShowTheError() {
        wooCommerceKeys(ServerStandIn.CONSUMER_KEY, ServerStandIn.CONSUMER_SECRET);
        activity_payment_order unpaid = orderReturn(orderPayment(ServerStandIn.ORDER_PENDING_2));
        assertEquals(unpaid.getString(R.string.faild_payment), text(unpaid.getWindow().getDecorView(), R.id.status));
        TextView unpaidStatus = unpaid.findViewById(R.id.serverstatus);
        until(() -> unpaidStatus.getText().length() > 0);
        assertEquals("failed", unpaidStatus.getText().toString());
        // An unverified payment marks the order failed.
        assertEquals("failed", ServerStandIn.orderStatus(ServerStandIn.ORDER_PENDING_2));

        wooCommerceKeys("ck_wrong", ServerStandIn.CONSUMER_SECRET);
        String authority = orderPayment(ServerStandIn.ORDER_PENDING);
        ZarinPal.setPaid(authority);
        activity_payment_order refused = orderReturn(authority);
        TextView refusedStatus = refused.findViewById(R.id.serverstatus);
        until(() -> refusedStatus.getText().length() > 0);
        // With a wrong consumer key the update is refused: serverstatus shows error_in_connecting,
        // and the order stays pending on the server.
        assertEquals(refused.getString(R.string.error_in_connecting), refusedStatus.getText().toString());
        assertEquals("pending", ServerStandIn.orderStatus(ServerStandIn.ORDER_PENDING));
    }
}
