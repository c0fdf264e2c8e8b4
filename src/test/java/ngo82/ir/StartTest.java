package ngo82.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ngo82.ir.activity.activity_screen_spalsh;
import ngo82.ir.activity.activity_sign_up;
import ngo82.ir.support.AppTest;
import ngo82.ir.support.ServerStandIn;

public class StartTest extends AppTest {

    @Test
    public void newUserStartShowsSplashFetchesSettingsAndGoesToSignUp() {
        ActivityController<activity_screen_spalsh> splash = Robolectric.buildActivity(activity_screen_spalsh.class).setup();
        TextView version = splash.get().findViewById(R.id.version);
        assertTrue(version.getText().toString().endsWith("۲.۷.۰"));

        Intent next = nextStarted(splash.get());
        assertEquals(activity_sign_up.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The settings answer arrives on another thread after the splash has already moved on. The
        // test therefore waits until the MerchantID preference is filled before reading the other
        // values.
        until(() -> !G.MerchantID.getString("MerchantID", "").isEmpty());
        assertEquals(ServerStandIn.CONSUMER_KEY, G.ConsumerKey.getString("ConsumerKey", ""));
        assertEquals("3942", G.nohom5.getString("nohom5", ""));
    }
}
