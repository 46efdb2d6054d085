package com.brinoza.audiencepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Base64;

import com.common.sdk.system.SystemServiceManager;

import device.ShadowCminilcd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import sunmi.paylib.PayHardware;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Colours the panel shows after init, ok and ko, as 24-bit RGB.
     */
    private static final int BACK = 0x14286E;
    private static final int OK = 0x00963C;
    private static final int KO = 0xC81E1E;
    private final SystemServiceManager navigationBar = new SystemServiceManager();
    private PageHost host;

    @Before
    public void host() throws Exception {
        // Hardware and panel state are cleared and the navigation bar service is registered, all
        // before PageHost is created.
        PayHardware.remove();
        ShadowCminilcd.reset();
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("SystemService", navigationBar);
        host = new PageHost();
    }

    private static String png(int rgb, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Full alpha makes the colour read back equal rgb; NO_WRAP keeps the Base64 on one line
        // inside a JSON string.
        bitmap.eraseColor(0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private String last() {
        // Returns the latest callback result, and fails with an index error when none has arrived.
        return host.received.get(host.received.size() - 1);
    }

    @Test
    public void initPaintsTheBackgroundAndShowsTheBar() {
        // Hiding the bar first lets the test see init show it again.
        navigationBar.hideNavigationBar();
        host.exec("Telpo", "init", "[]");
        assertTrue(ShadowCminilcd.isOpen());
        assertEquals(BACK, ShadowCminilcd.getPixel(240, 160));
        assertTrue(navigationBar.isNavigationBarShown());
        host.exec("Telpo", "hideNavigationBar", "[]");
        assertFalse(navigationBar.isNavigationBarShown());
        host.exec("Telpo", "showNavigationBar", "[]");
        assertTrue(navigationBar.isNavigationBarShown());
        // None of these Telpo actions sends a callback result.
        assertTrue(host.received.isEmpty());
    }

    @Test
    public void backgroundImageTakesADataUrlOrBareBase64() {
        host.exec("Telpo", "init", "[]");
        // The data-URL form and bare Base64 both paint at once, across the full 480 by 320 image.
        host.exec("Telpo", "setBackgroundImage", "[\"data:image/png;base64," + png(0x112233, 480, 320) + "\"]");
        assertEquals(0x112233, ShadowCminilcd.getPixel(479, 319));
        host.exec("Telpo", "setBackgroundImage", "[\"" + png(0x445566, 480, 320) + "\"]");
        assertEquals(0x445566, ShadowCminilcd.getPixel(0, 0));
    }

    @Test
    public void autoPaintOffKeepsThePanelAsItIs() {
        host.exec("Telpo", "init", "[]");
        host.exec("Telpo", "ok", "[]");
        host.exec("Telpo", "setAutoPaintBackground", "[false]");
        host.exec("Telpo", "clear", "[]");
        host.exec("Telpo", "setBackgroundImage", "[\"" + png(0x445566, 480, 320) + "\"]");
        // With auto paint off, clear and a new image both leave the ok screen on the panel.
        assertEquals(OK, ShadowCminilcd.getPixel(0, 0));
        host.exec("Telpo", "setAutoPaintBackground", "[true]");
        host.exec("Telpo", "clear", "[]");
        // Turning auto paint back on and clearing paints the image that was stored while it was
        // off.
        assertEquals(0x445566, ShadowCminilcd.getPixel(0, 0));
    }

    @Test
    public void amountIsDrawnAtXAndYOverTheBackgroundAfterOkOrKo() {
        host.exec("Telpo", "init", "[]");
        host.exec("Telpo", "setX", "[100]");
        host.exec("Telpo", "setY", "[50]");
        String amount = "[\"data:image/png;base64," + png(0xFFFF00, 20, 10) + "\"]";
        host.exec("Telpo", "ok", "[]");
        assertEquals(OK, ShadowCminilcd.getPixel(0, 0));
        host.exec("Telpo", "display", amount);
        // display repaints the background over the ok screen before it draws the amount.
        assertEquals(BACK, ShadowCminilcd.getPixel(0, 0));
        assertEquals(0xFFFF00, ShadowCminilcd.getPixel(100, 50));
        // A 20 by 10 amount at (100, 50) covers up to (119, 59), so (120, 60) is background.
        assertEquals(0xFFFF00, ShadowCminilcd.getPixel(119, 59));
        assertEquals(BACK, ShadowCminilcd.getPixel(120, 60));
        host.exec("Telpo", "ko", "[]");
        assertEquals(KO, ShadowCminilcd.getPixel(300, 300));
        host.exec("Telpo", "display", amount);
        assertEquals(BACK, ShadowCminilcd.getPixel(300, 300));
        // With the background already there, display only draws the amount.
        host.exec("Telpo", "clear", "[]");
        // clear removed the earlier amount, so after moving x to 0 only background is left at
        // (100, 50).
        host.exec("Telpo", "setX", "[0]");
        host.exec("Telpo", "display", amount);
        assertEquals(BACK, ShadowCminilcd.getPixel(100, 50));
        assertEquals(0xFFFF00, ShadowCminilcd.getPixel(0, 50));
    }

    @Test
    public void stopAndDestroyCloseThePanel() {
        host.exec("Telpo", "init", "[]");
        host.exec("Telpo", "stop", "[]");
        assertFalse(ShadowCminilcd.isOpen());
        host.exec("Telpo", "init", "[]");
        // Destroying the plugin manager closes the panel, just as stop does.
        host.pluginManager.onDestroy();
        assertFalse(ShadowCminilcd.isOpen());
    }

    @Test
    public void unknownTelpoActionIsInvalid() {
        String id = host.exec("Telpo", "blink", "[]");
        // An unknown action ends its callback with status 7 and keepCallback false.
        assertEquals(id + " status=7 message=\"Invalid action\" keepCallback=false", last());
    }

    @Test
    public void sunmiReportsTheDeviceOnTheInitCallback() {
        String init = host.exec("Sunmi", "init", "[]");
        // The init callback stays open for device events: connected, then cancelled after cancel,
        // then disconnected when the hardware is removed.
        assertEquals(init + " status=1 message={\"message\":\"connected\",\"type\":\"device\"} keepCallback=true", last());
        host.exec("Sunmi", "read", "[]");
        host.exec("Sunmi", "cancel", "[]");
        assertFalse(PayHardware.get().isChecking());
        assertEquals(init + " status=1 message={\"message\":\"cancelled\",\"type\":\"device\"} keepCallback=true", last());
        PayHardware.remove();
        assertEquals(init + " status=1 message={\"message\":\"disconnected\",\"type\":\"device\"} keepCallback=true", last());
    }

    @Test
    public void readReportsTheUidOnceWithOneBuzz() throws Exception {
        host.exec("Sunmi", "init", "[]");
        String read = host.exec("Sunmi", "read", "[]");
        // The first card answers the waiting read; a second presentCard finds no read waiting and
        // returns false.
        assertTrue(PayHardware.get().presentCard("04A1B2C3"));
        assertEquals(read + " status=1 message={\"message\":\"04A1B2C3\",\"type\":\"tagUid\"} keepCallback=true", last());
        assertEquals(1, PayHardware.get().buzzes.size());
        assertFalse(PayHardware.get().presentCard("04A1B2C3"));
    }

    @Test
    public void failedReadGivesAnEmptyUid() throws Exception {
        host.exec("Sunmi", "init", "[]");
        String read = host.exec("Sunmi", "read", "[]");
        assertTrue(PayHardware.get().failRead(-1, "read failed"));
        // A failed read still answers with type tagUid, but with an empty message and no buzz.
        assertEquals(read + " status=1 message={\"message\":\"\",\"type\":\"tagUid\"} keepCallback=true", last());
        assertTrue(PayHardware.get().buzzes.isEmpty());
    }

    @Test
    public void exitRestoresTheScreenMode() {
        host.exec("Sunmi", "init", "[]");
        PayHardware.get().screenMode = 2;
        host.exec("Sunmi", "exit", "[]");
        // exit sets screenMode from 2 back to -1.
        assertEquals(-1, PayHardware.get().screenMode);
    }
}
