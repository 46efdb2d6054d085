/*
 * Plays a page's calls to the Telpo and Sunmi Cordova plugins through PageHost and prints what the
 * page would receive after each call. A SystemServiceManager registered as "SystemService" reports
 * the navigation-bar state. The ShadowCminilcd pixels at (0,0) and at the chosen X,Y show what the
 * panel holds after each drawing call. The Sunmi part then drives the PayHardware reader,
 * presenting a card or failing a read for each trailing argument. The service is registered before
 * the host is built, and the host is destroyed last.
 */
package com.brinoza.audiencepos;

import static org.robolectric.Shadows.shadowOf;

import com.common.sdk.system.SystemServiceManager;

import device.ShadowCminilcd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import sunmi.paylib.PayHardware;

/**
 * The Telpo and Sunmi plugins in Cordova's host, the page's calls played from
 * -Dargs="BACKGROUND.png AMOUNT.png X Y PANEL_OUT.png UID_OR_fail..."
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
    /**
     * Registered as the system service the plugin reaches; panel() reads its navigation-bar state.
     */
    private final SystemServiceManager navigationBar = new SystemServiceManager();
    private PageHost host;
    /**
     * Index of the next entry in host.received not yet printed, so each result prints exactly
     * once, even when it arrives during a later call.
     */
    private int printed;
    private int x;
    private int y;

    /**
     * Every page call goes through here, so its results print right under the call line.
     */
    private void call(String service, String action, String jsonArgs) {
        String id = host.exec(service, action, jsonArgs);
        System.out.println(service + "." + action + " (" + id + ")");
        printReceived();
    }

    private void printReceived() {
        // Advances printed up to the current size; results added after this loop ends are printed
        // by the next call or printReceived.
        for (; printed < host.received.size(); printed++) {
            System.out.println("  page receives " + host.received.get(printed));
        }
    }

    /**
     * Prints pixels as six-digit hex RGB; x and y are set from args before the first call.
     */
    private void panel() {
        System.out.printf("  panel: navigation bar %s, (0,0) #%06X, (%d,%d) #%06X%n",
                navigationBar.isNavigationBarShown() ? "shown" : "hidden",
                ShadowCminilcd.getPixel(0, 0), x, y, ShadowCminilcd.getPixel(x, y));
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        // At least six arguments: five fixed ones, then one or more card steps from index 5 on.
        if (args.length < 6) {
            throw new IllegalArgumentException("-Dargs=\"BACKGROUND.png AMOUNT.png X Y PANEL_OUT.png UID_OR_fail...\"");
        }
        x = Integer.parseInt(args[2]);
        y = Integer.parseInt(args[3]);
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("SystemService", navigationBar);
        host = new PageHost();
        // The background is sent once as a data URL and once as bare base64 with auto-paint off,
        // so both forms of setBackgroundImage are exercised; amount is already a JSON array
        // holding a data URL.
        String background = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[0])));
        String amount = "[\"data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[1]))) + "\"]";

        call("Telpo", "init", "[]");
        panel();
        call("Telpo", "hideNavigationBar", "[]");
        panel();
        call("Telpo", "showNavigationBar", "[]");
        panel();
        // X and Y were already parsed as integers, so the unquoted JSON array is valid.
        call("Telpo", "setX", "[" + args[2] + "]");
        call("Telpo", "setY", "[" + args[3] + "]");
        call("Telpo", "setBackgroundImage", "[\"data:image/png;base64," + background + "\"]");
        panel();
        call("Telpo", "ok", "[]");
        panel();
        call("Telpo", "setAutoPaintBackground", "[false]");
        call("Telpo", "setBackgroundImage", "[\"" + background + "\"]");
        panel();
        call("Telpo", "setAutoPaintBackground", "[true]");
        call("Telpo", "clear", "[]");
        panel();
        call("Telpo", "display", amount);
        panel();
        call("Telpo", "ko", "[]");
        panel();
        call("Telpo", "display", amount);
        panel();
        // Saved after the second display, so the file shows the panel as it stood after ko and
        // that display.
        ShadowCminilcd.save(new File(args[4]));
        System.out.println("  panel saved to " + args[4]);
        call("Telpo", "blink", "[]");
        call("Telpo", "stop", "[]");
        // Shows whether stopping the plugin closed the panel.
        System.out.println("  panel open: " + ShadowCminilcd.isOpen());

        // Taken before init, so this code can drive the reader and read its state.
        PayHardware reader = PayHardware.get();
        call("Sunmi", "init", "[]");
        // For each card argument a read is started, then the card is presented, or the literal
        // "fail" makes the read fail with code -1; results print after each step.
        for (int i = 5; i < args.length; i++) {
            call("Sunmi", "read", "[]");
            if (args[i].equals("fail")) {
                System.out.println("  failed read: " + reader.failRead(-1, "card read failed"));
            } else {
                System.out.println("  card " + args[i] + " presented: " + reader.presentCard(args[i]));
            }
            printReceived();
        }
        // A last read is left pending and then cancelled, so isChecking shows whether cancel
        // stopped it.
        call("Sunmi", "read", "[]");
        call("Sunmi", "cancel", "[]");
        System.out.println("  reader still waiting: " + reader.isChecking());
        System.out.println("  buzzes: " + reader.buzzes);
        call("Sunmi", "exit", "[]");
        System.out.println("  screen mode: " + reader.screenMode);
        System.out.println("pay device removed");
        // The pay device is removed before the host is destroyed, so any result sent on removal
        // prints before onDestroy.
        PayHardware.remove();
        printReceived();
        System.out.println("host destroyed");
        host.pluginManager.onDestroy();
    }
}
