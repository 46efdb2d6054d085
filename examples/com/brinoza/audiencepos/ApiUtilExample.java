/*
 * Drives the CanUtil, CanUtil2, Security and Serial wrappers and the callback handlers inside
 * Robolectric, and prints the outcome of each call. The wrappers are first called with no system
 * service registered. Then objects are registered under "CanService" and "security", and a
 * com.common.service package owned by the system uid is installed. The calls are repeated at each
 * stage, so the output shows how each wrapper reacts as its environment changes. Results and
 * exceptions go through show and each CAN sequence goes through can; the callback section wraps
 * app-side listeners in proxies of the device-side interfaces.
 */
package com.brinoza.audiencepos;

import static com.brinoza.audiencepos.PanelExample.bytes;
import static com.brinoza.audiencepos.PanelExample.hex;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.common.apiutil.can.CanOperationListener;
import com.common.apiutil.can.CanUtil;
import com.common.apiutil.can.CanUtil2;
import com.common.apiutil.security.Security;
import com.common.apiutil.serial.Serial;
import com.common.callback.IDecodeReaderListener;
import com.common.callback.IDecodeReaderListenerHandler;
import com.common.callback.IInputListener;
import com.common.callback.IInputListenerHandler;
import com.common.callback.IMultiReaderUpdateCallBack;
import com.common.callback.IMultiReaderUpdateCallBackHandler;
import com.common.callback.IRSReaderListener;
import com.common.callback.IRSReaderListenerHandler;
import com.common.callback.IUpdateCallBack;
import com.common.callback.IUpdateCallBackHandler;
import com.common.pos.api.util.InputListener;
import com.common.sdk.can.CanServiceManager;
import com.common.sdk.security.SecurityServiceManager;
import com.telpo.tps550.api.hardreader.HardReaderListener;
import com.telpo.tps550.api.idcard.T2OReaderCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

/**
 * com.common.apiutil and com.common.callback on the device's service stand-ins.
 * -Dargs="BITRATE CAN_ID DATA1_HEX DATA2_HEX ATTACK_STATUS_HEX ATTACK_RTC_HEX TAMPER_IO_HEX PORT_PATH"
 */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilExample {
    /**
     * The Robolectric application: every wrapper is built on it, and shadowOf(app) registers
     * services on it, so wrappers built after a registration can reach that service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs one call and prints one line. A byte array prints as uppercase hex through
     * PanelExample.hex, any other result prints by string concatenation (so null prints "null"),
     * and any Exception prints as its toString, so one failing call never stops the rest of run.
     */
    private static void show(String what, Callable<Object> call) {
        try {
            Object result = call.call();
            System.out.println(what + ": " + (result instanceof byte[] ? hex((byte[]) result) : result));
        } catch (Exception e) {
            System.out.println(what + ": " + e);
        }
    }

    /**
     * Runs one fixed sequence on one wrapper: open, setBitRate, getStatus, register a receive
     * listener, send data1 as a standard frame and data2 as an extended frame under the same id,
     * then close. Each line carries the route prefix, so the different service paths can be
     * compared line by line.
     */
    private static void can(String route, CanUtil can, int bitRate, String id, byte[] data1, byte[] data2) {
        // Prints every frame the listener receives, indented so its lines stand apart from direct
        // call results.
        CanOperationListener printer = frame -> System.out.println("  " + route + " frame " + frame.getRecvId()
                + " " + hex(frame.getRecvData()) + " (" + frame.getRecvDataLen() + " bytes, format "
                + frame.getFrameFormat() + ", type " + frame.getFrameType() + ")");
        show(route + " open", () -> can.open(bitRate));
        show(route + " setBitRate", () -> can.setBitRate(bitRate));
        show(route + " getStatus", can::getStatus);
        // Registered before the sends, so a frame delivered during canSend prints between the send
        // lines; it is not wrapped in show, so any exception it throws propagates out of run.
        can.canRecv(printer);
        show(route + " canSend", () -> can.canSend(CanUtil.STANDARD_FRAME_FORMAT, CanUtil.DATA_FRAME_TYPE, id, data1));
        show(route + " canSend", () -> can.canSend(CanUtil.EXTEND_FRAME_FORMAT, CanUtil.DATA_FRAME_TYPE, id, data2));
        show(route + " close", can::close);
    }

    /**
     * Builds a dynamic proxy that implements only type, so every call on it goes to handler; the
     * unchecked cast holds because the proxy implements exactly that one interface.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Test
    public void run() throws Exception {
        // With no -Dargs property, the default empty string splits into one empty element, so the
        // length check fails and the usage text is thrown.
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        if (args.length != 8) {
            throw new IllegalArgumentException("-Dargs=\"BITRATE CAN_ID DATA1_HEX DATA2_HEX ATTACK_STATUS_HEX ATTACK_RTC_HEX TAMPER_IO_HEX PORT_PATH\"");
        }
        // args[1] stays text for CanUtil and is parsed as hex only where CanUtil2.write needs an
        // int. Hex data goes through HexFormat, which throws on an odd length or a non-hex
        // character.
        int bitRate = Integer.parseInt(args[0]);
        byte[] data1 = bytes(args[2]);
        byte[] data2 = bytes(args[3]);

        // Before anything is registered, these three calls show what each wrapper returns or
        // throws when it finds no service object.
        System.out.println("-- no service registered");
        show("CanUtil open", () -> new CanUtil(app).open(bitRate));
        show("CanUtil2 configMode", () -> new CanUtil2(app).configMode(1, 4, 3, 6, 0));
        show("Security getAttackStatus", () -> new Security(app).getAttackStatus());

        System.out.println("-- CanService");
        // Registered under "CanService" before the wrappers below are built, so their calls can
        // reach it.
        CanServiceManager controller = CanServiceManager.reset();
        shadowOf(app).setSystemService("CanService", controller);
        can("CanService", new CanUtil(app), bitRate, args[1], data1, data2);
        CanUtil2 can2 = new CanUtil2(app);
        show("CanUtil2 configMode", () -> can2.configMode(1, 4, 3, 6, 0));
        show("CanUtil2 configFilter", () -> can2.configFilter(0, 0, 1, 0, 0, 0, 0, 1));
        show("CanUtil2 write", () -> can2.write(Integer.parseInt(args[1], 16), CanUtil2.CAN_ID_STANDARD, CanUtil2.CAN_RTR_DATA, data1, data1.length));
        // The first read follows the write; the second, with a shorter timeout, shows what read
        // gives once nothing is waiting.
        show("CanUtil2 read", () -> can2.read(8, 500));
        show("CanUtil2 read with nothing written", () -> can2.read(8, 100));

        System.out.println("-- service app com.common.service");
        // Installs a package named com.common.service owned by the system uid.
        // SystemUtil.isInstallServiceApk looks up exactly this name, so the third CAN run shows
        // the wrappers with the service app present while CanService is still registered.
        PackageInfo serviceApp = new PackageInfo();
        serviceApp.packageName = "com.common.service";
        serviceApp.applicationInfo = new ApplicationInfo();
        serviceApp.applicationInfo.packageName = serviceApp.packageName;
        serviceApp.applicationInfo.uid = Process.SYSTEM_UID;
        shadowOf(app.getPackageManager()).installPackage(serviceApp);
        can("service app", new CanUtil(app), bitRate, args[1], data1, data2);

        System.out.println("-- security");
        // The monitor's public fields are set directly after the first query, so the first
        // getTamperIoStatus shows the unset state and the next three show the bytes from args 4 to
        // 6.
        SecurityServiceManager monitor = new SecurityServiceManager();
        shadowOf(app).setSystemService("security", monitor);
        Security security = new Security(app);
        show("getTamperIoStatus before the monitor reports", security::getTamperIoStatus);
        monitor.attackStatus = bytes(args[4]);
        monitor.attackRTCTime = bytes(args[5]);
        monitor.tamperIoStatus = bytes(args[6]);
        show("getAttackStatus", security::getAttackStatus);
        show("getAttackRTCTime", security::getAttackRTCTime);
        show("getTamperIoStatus", security::getTamperIoStatus);
        // setBeepEnable receives 1 and then 2, and setBpkBeepEnable receives 0; the line after
        // prints the monitor's beepEnable and bpkBeepEnable fields, which show the values that
        // reached it.
        show("setBeepEnable(1)", () -> security.setBeepEnable(1));
        show("setBpkBeepEnable(0)", () -> security.setBpkBeepEnable(0));
        show("setBeepEnable(2)", () -> security.setBeepEnable(2));
        System.out.println("monitor beep " + monitor.beepEnable + ", keypad beep " + monitor.bpkBeepEnable);

        System.out.println("-- serial");
        // Opens PORT_PATH at 115200 baud with a third argument of 0. What comes back depends on
        // what that path echoes, and read may return fewer bytes than data1.length, leaving the
        // rest of back zero.
        Serial serial = new Serial(args[7], 115200, 0);
        serial.getOutputStream().write(data1);
        byte[] back = new byte[data1.length];
        int read = serial.getInputStream().read(back);
        System.out.println("wrote " + hex(data1) + ", read back " + read + " bytes: " + hex(back));
        serial.closeStream();
        serial.close();
        // Appending ".missing" shows what the constructor does with a path that does not exist.
        show("open " + args[7] + ".missing", () -> new Serial(args[7] + ".missing", 115200, 0));

        System.out.println("-- callbacks");
        IInputListener input = new IInputListener() {
            public void input(int keyValue, int keyFlag) {
                System.out.println("  app input " + keyValue + " flag " + keyFlag);
            }

            public void wiegandInput(byte[] card) {
                System.out.println("  app wiegand " + hex(card));
            }
        };
        // IInputListener as implemented here has only input and wiegandInput, so the physical call
        // shows what the handler does with a device method that has no app-side counterpart.
        InputListener device = proxy(InputListener.class, new IInputListenerHandler(input));
        device.input(66, 1);
        device.wiegandInput(data2);
        device.physical(2, 0);
        IDecodeReaderListener decode = data -> System.out.println("  app decoded " + hex(data));
        // Each remaining pair wraps an app callback in its handler and calls one device-side
        // method; a printed "app" line shows that the handler passed the call through.
        proxy(HardReaderListener.class, new IDecodeReaderListenerHandler(decode)).discoveryData(data1);
        IRSReaderListener rs = data -> System.out.println("  app RS reader " + hex(data));
        proxy(IRSReaderListener.class, new IRSReaderListenerHandler(rs)).onRecvData(data2);
        IMultiReaderUpdateCallBack multi = ok -> System.out.println("  app multi reader update " + ok);
        proxy(T2OReaderCallBack.class, new IMultiReaderUpdateCallBackHandler(multi)).updateComplete(Boolean.TRUE);
        IUpdateCallBack update = ok -> System.out.println("  app update " + ok);
        proxy(IUpdateCallBack.class, new IUpdateCallBackHandler(update)).updateComplete(true);
    }
}
