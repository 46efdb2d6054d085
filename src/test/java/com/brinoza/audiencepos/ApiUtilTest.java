/*
 * Tests how the utility layer carries calls between the app and the device services. Security
 * reads from and writes to a SecurityServiceManager registered in Robolectric, and Serial opens a
 * named pipe as its port. The callback handlers adapt device listener interfaces, built here as
 * dynamic proxies, to the app's listeners. Each test collects what the app's callbacks hear in the
 * heard list and compares the calls in order.
 */
package com.brinoza.audiencepos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.common.apiutil.CommonException;
import com.common.apiutil.InternalErrorException;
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
import com.common.sdk.security.SecurityServiceManager;
import com.telpo.tps550.api.hardreader.HardReaderListener;
import com.telpo.tps550.api.idcard.T2OReaderCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /**
     * Registers the monitor as the "security" system service before the Security is built, so each
     * test chooses what that service holds.
     */
    private Security securityOn(SecurityServiceManager monitor) {
        shadowOf(app).setSystemService("security", monitor);
        return new Security(app);
    }

    @Test
    public void securityReadsTheMonitorAndSetsItsBeeps() throws Exception {
        SecurityServiceManager monitor = new SecurityServiceManager();
        monitor.attackStatus = new byte[]{1, 0};
        monitor.attackRTCTime = new byte[]{0x26, 0x12, 0x14};
        monitor.tamperIoStatus = new byte[]{0, 1};
        Security security = securityOn(monitor);
        assertArrayEquals(new byte[]{1, 0}, security.getAttackStatus());
        assertArrayEquals(new byte[]{0x26, 0x12, 0x14}, security.getAttackRTCTime());
        assertArrayEquals(new byte[]{0, 1}, security.getTamperIoStatus());
        // Both setters return 0 on success and leave the value they were given in the monitor's
        // fields.
        assertEquals(0, security.setBeepEnable(1));
        assertEquals(0, security.setBpkBeepEnable(1));
        assertEquals(1, monitor.beepEnable);
        assertEquals(1, monitor.bpkBeepEnable);
    }

    @Test
    public void aFailingMonitorGivesCommonExceptionButInternalErrorForTamperIo() {
        // A monitor with no values set stands for a failing service.
        Security security = securityOn(new SecurityServiceManager());
        CommonException status = assertThrows(CommonException.class, security::getAttackStatus);
        // assertThrows also accepts subclasses, so comparing getClass pins the exact type
        // CommonException.
        assertEquals(CommonException.class, status.getClass());
        assertEquals(CommonException.class, assertThrows(CommonException.class, () -> security.setBeepEnable(2)).getClass());
        // Only the tamper I/O getter reports its failure as InternalErrorException.
        assertThrows(InternalErrorException.class, security::getTamperIoStatus);
    }

    @Test
    public void serialBytesWrittenComeBackFromTheFifo() throws Exception {
        File port = new File(Files.createTempDirectory("serial").toFile(), "ttyS1");
        // mkfifo must exist on the host; exit status 0 means the named pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", port.getPath()).start().waitFor());
        Serial serial = new Serial(port.getPath(), 115200, 0);
        serial.getOutputStream().write(new byte[]{0x02, 0x41, 0x03});
        byte[] back = new byte[3];
        // Bytes written into a FIFO come out of its read side, so the port reads back its own
        // write.
        assertEquals(3, serial.getInputStream().read(back));
        assertArrayEquals(new byte[]{0x02, 0x41, 0x03}, back);
        serial.closeStream();
        serial.close();
        // Appending "x" names a file that does not exist, and the constructor reports it as
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Serial(port.getPath() + "x", 9600, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The cast holds because the proxy implements exactly the one interface asked for.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /**
     * App-side listener that records each call as text, with each Wiegand card reduced to its
     * length.
     */
    private final IInputListener input = new IInputListener() {
        @Override
        public void input(int keyValue, int keyFlag) {
            heard.add("input " + keyValue + " " + keyFlag);
        }

        @Override
        public void wiegandInput(byte[] card) {
            heard.add("wiegand " + card.length);
        }
    };

    @Test
    public void inputReachesTheAppWithPhysicalPositionsFromOne() {
        InputListener device = proxy(InputListener.class, new IInputListenerHandler(input));
        device.input(13, 1);
        device.wiegandInput(new byte[]{1, 2, 3, 4});
        // Physical key positions arrive counted from one: position 0 reaches the app as key 1.
        device.physical(0, 1);
        assertEquals(List.of("input 13 1", "wiegand 4", "input 1 1"), heard);
    }

    @Test
    public void readerDataAndUpdatesReachTheApp() {
        IDecodeReaderListener decode = data -> heard.add("decode " + data[0]);
        // One handler type serves both the hard reader's discoveryData and the decode listener's
        // onRecvData.
        proxy(HardReaderListener.class, new IDecodeReaderListenerHandler(decode)).discoveryData(new byte[]{7});
        proxy(IDecodeReaderListener.class, new IDecodeReaderListenerHandler(decode)).onRecvData(new byte[]{8});
        IRSReaderListener rs = data -> heard.add("rs " + data[0]);
        proxy(IRSReaderListener.class, new IRSReaderListenerHandler(rs)).onRecvData(new byte[]{9});
        IMultiReaderUpdateCallBack multi = ok -> heard.add("multi " + ok);
        // The multi-reader handler sits behind T2OReaderCallBack and passes its boxed Boolean
        // through.
        proxy(T2OReaderCallBack.class, new IMultiReaderUpdateCallBackHandler(multi)).updateComplete(Boolean.TRUE);
        IUpdateCallBack update = ok -> heard.add("update " + ok);
        proxy(IUpdateCallBack.class, new IUpdateCallBackHandler(update)).updateComplete(false);
        // The list order shows that each callback reached the app as soon as its proxy was called.
        assertEquals(List.of("decode 7", "decode 8", "rs 9", "multi true", "update false"), heard);
    }

    @Test
    public void handlersIgnoreMethodsTheyDoNotMatch() {
        // A method the handler does not recognise is dropped without error, whether it comes from
        // an unrelated interface or a known one.
        proxy(Runnable.class, new IInputListenerHandler(input)).run();
        proxy(InputListener.class, new IDecodeReaderListenerHandler(data -> heard.add("decode"))).input(1, 1);
        assertTrue(heard.isEmpty());
    }
}
