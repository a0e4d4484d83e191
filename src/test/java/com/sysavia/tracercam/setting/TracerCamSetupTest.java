package com.sysavia.tracercam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sysavia.tracercam.R;
import com.sysavia.tracercam.iProSecuMainMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Job 17: tracer camera setup, the QR payload it shares and the settings it stores. */
@RunWith(RobolectricTestRunner.class)
public class TracerCamSetupTest {

    @Before
    public void zxingInstalled() {
        // Each action gets an activity plus an intent filter with the DEFAULT category, which
        // implicit startActivity resolution requires.
        for (String action : new String[] {"SCAN", "ENCODE"}) {
            ComponentName c = new ComponentName("com.google.zxing.client.android", "zxing." + action);
            IntentFilter f = new IntentFilter("com.google.zxing.client.android." + action);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's field: 0 SSID (row 0: server IP), 1 password (row 0: port), 2 name, 3 UID; rows set their ids to the position. */
    private static EditText field(Activity a, int row, int n) {
        // setSelection scrolls the row into view and idling lays it out. The child index is the
        // row minus the first visible position, because the ListView keeps children only for the
        // rows on screen; for example row 1 with row 0 first visible is child 1.
        ListView list = a.findViewById(R.id.data_list_view);
        list.setSelection(row);
        idle();
        DataHolder h = (DataHolder) list.getChildAt(row - list.getFirstVisiblePosition()).getTag();
        // The array order maps n to the holder's fields: 0 SSID, 1 password, 2 third field, 3 UID.
        return (EditText) new android.widget.TextView[] {h.editSSID, h.editPassword, h.editRow3, h.UID}[n];
    }

    private static void type(Activity a, int row, int n, String text) {
        EditText e = field(a, row, n);
        // The field is focused before the text is set, as it would be when a user types.
        e.requestFocus();
        e.setText(text);
    }

    private static TracerCamSettingView firstScreen() {
        iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
        menu.findViewById(R.id.button_enter_setting).performClick();
        // The menu click only records the intent; the settings screen is built from it.
        return Robolectric.buildActivity(TracerCamSettingView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Next on the first screen, the zone picked on the second, then the 4G screen. */
    private static TracerCam4GSetting toThirdScreen(TracerCamSettingView first, String zone) {
        first.findViewById(R.id.set_to_tracercam_button).performClick();
        TracerCamTimeZoneSetting second = Robolectric.buildActivity(TracerCamTimeZoneSetting.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        ((TextView) second.findViewById(R.id.textviewTimeZoneDate)).setText("2026/12/24");  // as the pickers set them
        ((TextView) second.findViewById(R.id.textviewTimeZonTime)).setText("10:30");
        Spinner zones = second.findViewById(R.id.spinnerTimeZoneSetting);
        // A zone is matched by the " "+zone suffix of the spinner item's text; the loop does not
        // stop, so the last match is selected.
        for (int i = 0; i < zones.getCount(); i++) {
            if (zones.getItemAtPosition(i).toString().endsWith(" " + zone)) zones.setSelection(i);
        }
        second.findViewById(R.id.setting_timezone_nextbutton).performClick();
        return Robolectric.buildActivity(TracerCam4GSetting.class, shadowOf(second).getNextStartedActivity()).setup().get();
    }

    /** Clicks the encode button and returns the text handed to the ZXing encoder, still encoded. */
    private static String encode(TracerCam4GSetting third) {
        third.findViewById(R.id.encode_QRCode_button).performClick();
        Intent shared = shadowOf(third).getNextStartedActivity();
        // The encoder must be reached with the ENCODE action and TEXT_TYPE; the returned data is
        // still URL-encoded.
        assertEquals("com.google.zxing.client.android.ENCODE", shared.getAction());
        assertEquals("TEXT_TYPE", shared.getStringExtra("ENCODE_TYPE"));
        return shared.getStringExtra("ENCODE_DATA");
    }

    @Test
    public void sharesQrPayloadAndOffersSavedSettingsNextTime() throws Exception {
        TracerCamSettingView first = firstScreen();
        // No dialog on the first visit, since nothing has been saved yet.
        assertNull(ShadowDialog.getLatestDialog());
        type(first, 0, 0, "tc.example.net");
        type(first, 0, 1, "8000");
        type(first, 0, 2, "Porch");
        type(first, 1, 0, "home");
        type(first, 1, 1, "secret");
        TracerCam4GSetting third = toThirdScreen(first, "Asia/Taipei");
        ((EditText) third.findViewById(R.id.setting4g_apn_edit)).setText("internet");
        ((EditText) third.findViewById(R.id.setting4g_user_edit)).setText("user");
        ((EditText) third.findViewById(R.id.setting4g_password_edit)).setText("pw");
        ((EditText) third.findViewById(R.id.setting4g_pincode_edit)).setText("1234");
        ((Spinner) third.findViewById(R.id.spinner4gSetting)).setSelection(2);
        String text = URLDecoder.decode(encode(third), "utf-8");
        StringBuilder wifi = new StringBuilder("ssid1=home&pwd1=secret");
        // The payload carries ten Wi-Fi slots; only slot 1 is filled, so slots 2 to 10 appear with
        // empty values.
        for (int i = 2; i <= 10; i++) wifi.append("&ssid").append(i).append("=&pwd").append(i).append('=');
        // Asia/Taipei is UTC+8, 480 minutes, and the payload carries that as -480. Auth=2 follows
        // spinner position 2, and Localtime is only checked to be digits.
        assertTrue(text, text.matches("\\?DomainName=tc\\.example\\.net&Port=8000&ServerP2PID=&Name=Porch&AutoSTA=1&"
                + wifi + "&TimeZone=-480&Localtime=\\d+&APN=internet&PIN=1234&Password=pw&Username=user&Auth=2"));

        // next visit: the saved row is offered; "yes" fills all three screens again
        first = firstScreen();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Restoring fills the server, port, name and Wi-Fi password rows with the values typed on
        // the first visit.
        assertEquals("tc.example.net", field(first, 0, 0).getText().toString());
        assertEquals("8000", field(first, 0, 1).getText().toString());
        assertEquals("Porch", field(first, 0, 2).getText().toString());
        assertEquals("secret", field(first, 1, 1).getText().toString());
        third = toThirdScreen(first, "Asia/Taipei");
        // The 4G screen restores the APN, the PIN and the auth spinner position as well.
        assertEquals("internet", ((EditText) third.findViewById(R.id.setting4g_apn_edit)).getText().toString());
        assertEquals("1234", ((EditText) third.findViewById(R.id.setting4g_pincode_edit)).getText().toString());
        assertEquals(2, ((Spinner) third.findViewById(R.id.spinner4gSetting)).getSelectedItemPosition());
    }

    @Test
    public void scannedCodeAndZoneOffsetsGiveTheRightFields() throws Exception {
        TracerCamSettingView first = firstScreen();
        // The port is typed before switching row 0 to P2P, so the test can check that a scan
        // leaves it alone.
        type(first, 0, 1, "7000");
        first.findViewById(R.id.RadioButton_P2P).performClick();
        idle();
        ((ListView) first.findViewById(R.id.data_list_view)).getChildAt(0).findViewById(R.id.scan_qrcode_button).performClick();
        // The scan button starts the SCAN intent for a result; receiveResult below feeds answers
        // back to the same request.
        Intent scan = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // a code without SID is refused; one without PORT keeps the typed port
        shadowOf(first).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PORT=1"));
        // "PORT=1" has no SID, so it is rejected with the invalid-code toast and nothing is
        // filled.
        assertEquals(first.getString(R.string.msg_qr_invalid), ShadowToast.getTextOfLatestToast());
        // "SID=UID-7" fills the UID field, and because it has no PORT the typed 7000 stays.
        shadowOf(first).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SID=UID-7"));
        assertEquals("UID-7", field(first, 0, 3).getText().toString());
        assertEquals("7000", field(first, 0, 1).getText().toString());

        String text = encode(toThirdScreen(first, "UTC"));
        // Before decoding, the payload has no literal & or =, which shows the whole query string
        // is URL-encoded.
        assertFalse(text, text.contains("&") || text.contains("="));
        assertTrue(text, URLDecoder.decode(text, "utf-8").contains("&Port=7000&ServerP2PID=UID-7&"));
        // the picked 10:30 moves by the zone's offset: not at all at GMT, back 3:30 at GMT-03:30
        long picked = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).parse("2026/12/24 10:30").getTime() / 1000;
        assertTrue(text, URLDecoder.decode(text, "utf-8").contains("&TimeZone=0&Localtime=" + picked + "&"));
        text = URLDecoder.decode(encode(toThirdScreen(first, "America/St_Johns")), "utf-8");
        // St_Johns is UTC-3:30 in December, so TimeZone is 210 and Localtime is picked minus
        // 210*60 = 12600 seconds.
        assertTrue(text, text.contains("&TimeZone=210&Localtime=" + (picked - 210 * 60) + "&"));
    }
}
