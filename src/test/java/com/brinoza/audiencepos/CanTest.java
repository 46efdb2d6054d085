package com.brinoza.audiencepos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.common.apiutil.can.CanRecvInfo;
import com.common.apiutil.can.CanUtil;
import com.common.apiutil.can.CanUtil2;
import com.common.sdk.can.CanServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This one controller is both registered as the service and inspected by the assertions on its
     * fields.
     */
    private final CanServiceManager controller = CanServiceManager.reset();
    private final List<CanRecvInfo> received = new ArrayList<>();

    private void registerService() {
        shadowOf(app).setSystemService("CanService", controller);
    }

    /**
     * Installs the service package under the given uid; the tests show that the uid decides
     * whether CanUtil will use the package.
     */
    private void installServiceApp(int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.common.service";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void sendsAndReceives(CanUtil can) {
        assertEquals(0, can.open(250000));
        // Status is 1 while the device is open and 0 after close.
        assertEquals(1, can.getStatus());
        can.canRecv(received::add);
        assertEquals(0, can.canSend(CanUtil.EXTEND_FRAME_FORMAT, CanUtil.REMOTE_FRAME_TYPE, "18FF50E5", new byte[]{1, 2, 3}));
        // The frame is already in received when canSend returns, so delivery here is synchronous.
        assertEquals(1, received.size());
        CanRecvInfo frame = received.get(0);
        assertEquals("18FF50E5", frame.getRecvId());
        assertArrayEquals(new byte[]{1, 2, 3}, frame.getRecvData());
        assertEquals(3, frame.getRecvDataLen());
        assertEquals(CanUtil.EXTEND_FRAME_FORMAT, frame.getFrameFormat());
        assertEquals(CanUtil.REMOTE_FRAME_TYPE, frame.getFrameType());
        assertEquals(0, can.close());
        assertEquals(0, can.getStatus());
    }

    @Test
    public void framesGoThroughTheSystemService() {
        registerService();
        CanUtil can = new CanUtil(app);
        sendsAndReceives(can);
        assertEquals(0, can.setBitRate(500000));
        assertEquals(500000, controller.getBitRate());
    }

    @Test
    public void framesGoThroughTheServiceApp() {
        // SYSTEM_UID makes the installed package usable without any registered system service.
        installServiceApp(Process.SYSTEM_UID);
        sendsAndReceives(new CanUtil(app));
    }

    @Test
    public void theServiceAppSetsTheBitRateAndAMissingOrForeignServiceGivesMinus1() {
        installServiceApp(Process.FIRST_APPLICATION_UID);
        // A service app under an ordinary application uid is refused, so open gives -1.
        assertEquals(-1, new CanUtil(app).open(250000));
        installServiceApp(Process.SYSTEM_UID);
        assertEquals(0, new CanUtil(app).setBitRate(500000));
        assertEquals(500000, controller.getBitRate());
        // With the package gone and no system service registered, every call gives -1.
        shadowOf(app.getPackageManager()).deletePackage("com.common.service");
        assertEquals(-1, new CanUtil(app).open(250000));
        assertEquals(-1, new CanUtil(app).canSend(0, 0, "1", new byte[]{1}));
    }

    @Test
    public void canUtil2WritesThenReads() {
        registerService();
        CanUtil2 can = new CanUtil2(app);
        assertEquals(0, can.configMode(1, 2, 3, 4, 0));
        // configMode passes its five values to the controller in the order given.
        assertArrayEquals(new int[]{1, 2, 3, 4, 0}, controller.mode);
        assertEquals(0, can.configFilter(0, 0, 1, 0, 0, 0, 0, 1));
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 0, 0, 1}, controller.filter);
        assertEquals(0, can.write(0x123, CanUtil2.CAN_ID_STANDARD, CanUtil2.CAN_RTR_DATA, new byte[]{9, 8, 7}, 3));
        assertArrayEquals(new byte[]{9, 8, 7}, can.read(8, 100));
        // The first read used up the one written frame, so the next read returns null.
        assertNull(can.read(8, 10));
    }

    @Test
    public void canUtil2Answers61448WithoutItsService() {
        CanUtil2 can = new CanUtil2(app);
        // Every CanUtil2 call returns 61448 while no CanService is registered, except read, which
        // returns null.
        assertEquals(61448, can.configMode(1, 2, 3, 4, 0));
        assertEquals(61448, can.write(1, 0, 0, new byte[]{1}, 1));
        assertNull(can.read(8, 10));
    }
}
