/*
 * Builds the user's profile screen. onCreateView inflates the layout and fills the name, username,
 * email, grade and membership labels from values read through G. It also wires buttons for editing
 * the profile, switching to the library tab, logging out, upgrading to VIP and opening a contact
 * dialog. The VIP button takes one of two payment paths, chosen by the stored isCafebazzar flag:
 * an in-app purchase through G.mHelper2, or a dialog whose button hands the stored amount and
 * merchant ID to payment_vip_user_by_zarinpal. The form helpers at the end check inputEmail and
 * then inputPassword before a login request, and expect those fields and their layouts to be set
 * before submitForm runs.
 */
package ngo82.ir.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zarinpal.ewallets.purchase.PaymentRequest;
import com.zarinpal.ewallets.purchase.ZarinPal;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

import ngo82.ir.CustomTextInputLayout;
import ngo82.ir.CustomToast;
import ngo82.ir.G;
import ngo82.ir.R;
import ngo82.ir.activity.activity_edit_profile;
import ngo82.ir.connect.connect_for_login_volley;
import ngo82.ir.myHttpManager;

import org.json.JSONException;

public class fragment_myprofile extends Fragment {
    /**
     * Root of the inflated layout, reassigned on every onCreateView call.
     */
    View view;
    private CircleImageView author_pic;
    private ImageView vip;
    private TextView name, username, grade, mail, mail_contact, phone, sms, address, phoneandfax;
    private TextView vip_txt;
    private Button mailtongo, call, direction;

    EditText inputEmail, inputPassword;
    CustomTextInputLayout inputLayoutEmail, inputLayoutPassword;

    /**
     * Holds the most recent contact dialog; each click on the contact button replaces it with a
     * new Dialog.
     */
    private Dialog contact_us_dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_myprofile, container, false);

        ((TextView) view.findViewById(R.id.app_bar_title)).setTypeface(G.tf);

        author_pic = view.findViewById(R.id.author_pic);
        name = view.findViewById(R.id.name);
        name.setTypeface(G.tf_Medium);
        // The full name is shown only when both parts are non-empty; a missing key reads as "" and
        // falls into the placeholder branch.
        if (G.first_name.getString("first_name", "").equals("") || G.last_name.getString("last_name", "").equals(""))
            name.setText("نام و نام خانوادگی");
        else
            name.setText(G.first_name.getString("first_name", "نام") + " " + G.last_name.getString("last_name", "نام خانوادگی"));
        vip = view.findViewById(R.id.vip);
        vip_txt = view.findViewById(R.id.vip_txt);
        vip_txt.setTypeface(G.tf);
        username = view.findViewById(R.id.username);
        username.setTypeface(G.tf);
        // With no stored username the label ends right after the colon.
        username.setText("نام کاربری یا تلفن همراه: " + G.username.getString("username", ""));
        mail = view.findViewById(R.id.mail_title);
        mail.setTypeface(G.tf);
        mail.setText("پست الکترونیک:  " + G.user_email.getString("user_email", ""));
        grade = view.findViewById(R.id.grade);
        grade.setTypeface(G.tf);
        ImageView edit_profile = view.findViewById(R.id.edit_profile);
        edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), activity_edit_profile.class);
                startActivity(intent);

            }
        });

        // Only the stored values "6" to "9" set a label; any other value, including empty, leaves
        // the grade text from the layout.
        if (G.grade.getString("grade", "").equals("9")) {
            grade.setText("مقطع تحصیلی: نهم");
        } else if (G.grade.getString("grade", "").equals("8")) {
            grade.setText("مقطع تحصیلی: هشتم");
        } else if (G.grade.getString("grade", "").equals("7")) {
            grade.setText("مقطع تحصیلی: هفتم");
        } else if (G.grade.getString("grade", "").equals("6")) {
            grade.setText("مقطع تحصیلی: ششم");
        }

        ((TextView) view.findViewById(R.id.my_library_txt)).setTypeface(G.tf_Medium);
        ConstraintLayout my_library_layout = view.findViewById(R.id.my_library_layout);
        my_library_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.navigation.setSelectedItemId(R.id.library);
            }
        });

        final Button logout = view.findViewById(R.id.logout);
        logout.setTypeface(G.tf_Medium);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // G.SharedDeletor runs before the restart, so whatever it clears is already gone
                // when the launcher activity starts again.
                G.SharedDeletor(getActivity());

                // finishAffinity exists only from API 16; on older devices the existing activities
                // stay and only the CLEAR_TOP flag below acts on the stack.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getActivity().finishAffinity();
                }

                // getLaunchIntentForPackage returns the app's launcher intent, or null when there
                // is none, so the flag is added only when an intent came back.
                Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                getActivity().startActivity(intent);
            }
        });

        final Button vip_btn = view.findViewById(R.id.vip_btn);
        vip_btn.setTypeface(G.tf_Medium);
        vip_btn.setOnClickListener(v -> {

            FirebaseAnalytics.getInstance(G.context).logEvent("click_vip_btn", null);

            // The flag defaults to false, so with no stored value the click takes the
            // payment-dialog branch.
            if (G.isCafebazzar.getBoolean("isCafebazzar", false)) {
                // Returns before any purchase starts, leaving only the toast.
                if (!G.isAppAvailable()) {
                    new CustomToast("ایتدا اپلیکیشن کافه بازار را نصب کنید.");
                    return;
                }

                if (G.mHelper2 != null) {
                    // Passes the stored grade string and request code 1001. On success it calls
                    // G.connect_for_making_user_vip with the stored user_id, then logs "revenue".
                    // If that call throws JSONException, the revenue event is skipped and the
                    // trace is printed.
                    G.mHelper2.launchPurchaseFlow(getActivity(), G.grade.getString("grade", ""), 1001, (result, info) -> {

                        if (result.isSuccess()) {

                            try {
                                G.connect_for_making_user_vip(getActivity(), G.user_id.getString("user_id", ""));
                                FirebaseAnalytics.getInstance(G.context).logEvent("revenue", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            new CustomToast("خطا در پرداخت");
                        }

                    });
                } else {
                    // With no helper the click only writes a debug log; the user sees no message.
                    Log.d("Error", "mHelper is null");
                }

            } else {
                final Dialog dialog = new Dialog(getActivity());
                // requestFeature must come before setContentView, because Android throws once
                // content has been set.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.vip_users_dialog);

                TextView msg = dialog.findViewById(R.id.msg);
                msg.setTypeface(G.tf_Medium);
                // The amount defaults to "49000" when no VipAmount is stored; Eng2FaForString is
                // applied only to this displayed text.
                msg.setText("با پرداخت " + G.Eng2FaForString(G.VipAmount.getString("VipAmount", "49000")) + " تومن می تونی حساب خودت رو به ویژه تبدیل کنی. بعد از اینکه عضو ویژه شدی میتونی تمامی نمونه سوالها و پاسخ هاشون رو ببینی تازه به صورت پی دی اف هم دانلود کنی و تو گوشیت داشته باشی!");

                final Button payment_btn = dialog.findViewById(R.id.payment_btn);
                payment_btn.setTypeface(G.tf);

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                ConstraintLayout dialog_container = dialog.findViewById(R.id.dialog_container);
                ViewGroup.LayoutParams params = dialog_container.getLayoutParams();
                // Sets the dialog to 90% of the screen width. Multiplying before dividing keeps
                // precision: a width of 1075 gives 1075*9/10 = 967, while 1075/10*9 would give
                // 963.
                params.width = width * 9 / 10;
                dialog_container.setLayoutParams(params);

                payment_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        FirebaseAnalytics.getInstance(G.context).logEvent("go_to_payment", null);

                        // The dialog is dismissed before the payment starts, so it is not left
                        // open behind the gateway screen.
                        dialog.dismiss();
                        String desc = "درخواست عضویت ویژه توسط: " + G.username.getString("username", "");
                        // Each argument falls back to a literal default when its key is absent.
                        // Long.parseLong throws NumberFormatException if the stored VipAmount is
                        // not a plain integer.
                        payment_vip_user_by_zarinpal(
                                Long.parseLong(G.VipAmount.getString("VipAmount", "49000")),
                                G.user_id.getString("user_id", "0"),
                                G.MerchantID.getString("MerchantID", "YOUR_ZARINPAL_MERCHANT_ID"),
                                desc
                        );
                    }
                });

                dialog.show();
            }
        });

        // Uses a substring match, so any role string containing "vip" counts. Only this branch
        // hides vip_btn; the other branch leaves its visibility as set in the layout.
        if (G.user_role.getString("user_role", "").contains("vip")) {
            vip.setVisibility(View.VISIBLE);
            vip_txt.setText("نوع عضویت: ویژه");

            vip_btn.setVisibility(View.INVISIBLE);
        } else {
            vip.setVisibility(View.INVISIBLE);
            vip_txt.setText("نوع عضویت: عادی");
        }

        final Button contactus = view.findViewById(R.id.contactus);
        contactus.setTypeface(G.tf_Medium);
        contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FirebaseAnalytics.getInstance(G.context).logEvent("click_on_contactus", null);

                // A fresh dialog is built and styled on every click, so every label is read again
                // from the stored values each time.
                contact_us_dialog = new Dialog(getActivity());
                contact_us_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                contact_us_dialog.setContentView(R.layout.dialog_contact_us);

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                LinearLayout mainContent = contact_us_dialog.findViewById(R.id.main_content);
                ViewGroup.LayoutParams params = mainContent.getLayoutParams();
                // Same 90% width rule as the VIP dialog, applied to the dialog's main content.
                params.width = width * 9 / 10;
                mainContent.setLayoutParams(params);

                ((TextView) contact_us_dialog.findViewById(R.id.mobile_title)).setTypeface(G.tf);
                TextView mobile = contact_us_dialog.findViewById(R.id.mobile);
                // The number is converted for display only; the call button below builds its tel:
                // URI from the raw stored value.
                mobile.setText(G.Eng2FaForString(G.mobile_contact_us.getString("mobile_contact_us", "")));
                mobile.setTypeface(G.tf);

                ((TextView) contact_us_dialog.findViewById(R.id.mail_title)).setTypeface(G.tf);
                TextView mail = contact_us_dialog.findViewById(R.id.mail);
                mail.setText(G.email_contact_us.getString("email_contact_us", ""));
                mail.setTypeface(G.tf);

                Button call = contact_us_dialog.findViewById(R.id.call);
                call.setTypeface(G.tf_bold);

                Button sendmail = contact_us_dialog.findViewById(R.id.mailtongo);
                sendmail.setTypeface(G.tf_bold);

                Button smstongo = contact_us_dialog.findViewById(R.id.smstongo);
                smstongo.setTypeface(G.tf_bold);
                smstongo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The SMS target is a fixed literal number, not the stored
                        // mobile_contact_us value used by the call button.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "09000000000", null));
                        startActivity(smsIntent);
                    }
                });
                sendmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // ACTION_SENDTO with a mailto: URI limits handlers to email apps. With no
                        // stored address the URI is just "mailto:".
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + G.email_contact_us.getString("email_contact_us", "")));
                        startActivity(intent);
                    }
                });
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String number = "tel:" + G.mobile_contact_us.getString("mobile_contact_us", "");
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
                        startActivity(callIntent);
                    }
                });
                contact_us_dialog.show();
            }
        });

        return view;
    }

    private void payment_vip_user_by_zarinpal(Long amount, String user_id, String merchantId, String desc) {

        PaymentRequest paymentRequest = ZarinPal.getPaymentRequest();
        paymentRequest.setMerchantID(merchantId);   //MerchentID
        paymentRequest.setAmount(amount);
        paymentRequest.setDescription(desc);
        paymentRequest.setEmail(G.user_email.getString("user_email", ""));
        paymentRequest.setCallbackURL("return://ngo82_zarinpalpayment_vip_users/" + user_id);

        ZarinPal purchase = ZarinPal.getPurchase(G.context);
        purchase.startPayment(paymentRequest, (statusCode, authority, url, intent) -> {
            if (statusCode == 100 && intent != null) {
                Objects.requireNonNull(getActivity()).startActivity(intent);
            } else {


                new CustomToast(getActivity().getString(R.string.payment_error));
            }
        });
    }

    /**
     * Validates email first, then password, and stops at the first empty field, so only one error
     * shows and focus moves there. When both are filled it shows the please_connect toast if
     * offline. Otherwise it constructs connect_for_login_volley with the untrimmed text, since
     * trimming is used only for the emptiness checks.
     */
    private void submitForm() {
        if (!validateEmail()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }
        if (!myHttpManager.isOnline(G.context)) {


            new CustomToast(getString(R.string.please_connect));
        } else {
            new connect_for_login_volley(inputEmail.getText().toString(), inputPassword.getText().toString(), getActivity());
        }
    }

    /**
     * Whitespace-only input counts as empty. On success the error is disabled, so a message left
     * from an earlier failed attempt disappears.
     */
    private boolean validateEmail() {
        if (inputEmail.getText().toString().trim().isEmpty()) {
            inputLayoutEmail.setError(getString(R.string.err_msg_email));
            requestFocus(inputEmail);
            return false;
        } else {
            inputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Mirrors validateEmail, and also applies the app typeface to the layout when the error is
     * shown.
     */
    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getString(R.string.err_msg_password));
            inputLayoutPassword.setTypeface(G.tf);
            requestFocus(inputPassword);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Forces the soft keyboard visible only when the view actually takes focus. The ALWAYS_VISIBLE
     * mode is set on the activity window, so it stays in effect for that window after this call.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

}
