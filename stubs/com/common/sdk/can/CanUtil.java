/*
 * Stand-in for the CAN front end of the device's service app (package com.common.service), over
 * the loopback controller of CanServiceManager.
 */
package com.common.sdk.can;

public class CanUtil {
    private final CanServiceManager controller = CanServiceManager.get();

    public int open(int baudRate) {
        return controller.open(baudRate);
    }

    public int close() {
        return controller.close();
    }

    public int getStatus() {
        return controller.getStatus();
    }

    public int setBitRate(int baudRate) {
        return controller.setBitRate(baudRate);
    }

    public int canSend(int frameFormat, int frameType, String sendId, byte[] data) {
        return controller.canSend(frameFormat, frameType, sendId, data);
    }

    public void canRecv(CanOperationListener listener) {
        controller.addAppListener(listener);
    }
}
