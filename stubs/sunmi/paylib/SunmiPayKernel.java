/*
 * Stand-in for the pay library's kernel, which binds to the device's pay service. Here it binds
 * to PayHardware, the plain stand-in for the device's card reader, buzzer and screen.
 */
package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

public class SunmiPayKernel {
    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    public ReadCardOptV2 mReadCardOptV2;
    public BasicOptV2 mBasicOptV2;

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }

    public void initPaySDK(Context context, ConnectCallback callback) {
        PayHardware hardware = PayHardware.get();
        mReadCardOptV2 = new ReadCardOptV2(hardware);
        mBasicOptV2 = new BasicOptV2(hardware);
        // Connects within this call, where the real kernel binds the pay service and reports the
        // connection later.
        hardware.connect(callback);
    }
}
