/*
 * Stand-in for the device's CAN system service ("CanService"): a CAN controller in loopback.
 * Every frame sent goes to the listeners; frames written are queued for read. The service app's
 * CanUtil stand-in works over the same controller (get()).
 */
package com.common.sdk.can;

import com.common.apiutil.can.CanOperationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CanServiceManager {
    private static CanServiceManager current = new CanServiceManager();

    private final List<CanOperationListener> listeners = new CopyOnWriteArrayList<>();
    private final List<com.common.sdk.can.CanOperationListener> appListeners = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private boolean open;
    private int bitRate;
    public int[] mode;
    public int[] filter;

    /** The controller the service app's CanUtil reaches. */
    public static CanServiceManager get() {
        return current;
    }

    /** A controller fresh from power-up, which becomes the one get() gives. */
    public static CanServiceManager reset() {
        current = new CanServiceManager();
        return current;
    }

    public int open(int baudRate) {
        open = true;
        bitRate = baudRate;
        return 0;
    }

    public int close() {
        open = false;
        return 0;
    }

    /** 1 while open, 0 while closed. */
    public int getStatus() {
        return open ? 1 : 0;
    }

    public int setBitRate(int baudRate) {
        bitRate = baudRate;
        return 0;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int canSend(int frameFormat, int frameType, String sendId, byte[] data) {
        if (!open) {
            return -1;
        }
        for (CanOperationListener listener : listeners) {
            com.common.apiutil.can.CanRecvInfo info = new com.common.apiutil.can.CanRecvInfo();
            info.setRecvId(sendId);
            info.setRecvData(data.clone());
            info.setRecvDataLen(data.length);
            info.setFrameFormat(frameFormat);
            info.setFrameType(frameType);
            listener.canInput(info);
        }
        for (com.common.sdk.can.CanOperationListener listener : appListeners) {
            listener.canInput(new CanRecvInfo(sendId, data.clone(), frameFormat, frameType));
        }
        return 0;
    }

    public void addListener(CanOperationListener listener) {
        listeners.add(listener);
    }

    void addAppListener(com.common.sdk.can.CanOperationListener listener) {
        appListeners.add(listener);
    }

    /**
     * configMode and configFilter only store their arguments in mode and filter, and nothing here
     * reads them back, so canSend, write and read act the same whatever mode or filter is set; on
     * the device the controller applies them.
     */
    public int configMode(int sjw, int bs1, int bs2, int prescaler, int canMode) {
        mode = new int[]{sjw, bs1, bs2, prescaler, canMode};
        return 0;
    }

    public int configFilter(int number, int filterMode, int scale, int idHigh, int idLow, int maskIdHigh, int maskIdLow, int activation) {
        filter = new int[]{number, filterMode, scale, idHigh, idLow, maskIdHigh, maskIdLow, activation};
        return 0;
    }

    public int write(int canId, int ide, int rtr, byte[] data, int len) {
        if (len < 0 || len > 8 || len > data.length) {
            return -1;
        }
        byte[] frame = new byte[len];
        System.arraycopy(data, 0, frame, 0, len);
        written.add(frame);
        return 0;
    }

    /** The next frame written, cut to len bytes, or null when none comes within the timeout. */
    public byte[] read(int len, int timeoutMs) throws InterruptedException {
        byte[] frame = written.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (frame == null || frame.length <= len) {
            return frame;
        }
        byte[] cut = new byte[len];
        System.arraycopy(frame, 0, cut, 0, len);
        return cut;
    }
}
