/*
 * Plain mutable holder for one frame's id, data, length, format and type; fields stay null or 0
 * until a setter is called.
 */
package com.common.apiutil.can;

/**
 * One received CAN frame.
 */
public class CanRecvInfo {
    /**
     * Held as text, matching the String id that CanUtil.canSend takes in ApiUtilExample.
     */
    private String recvId;
    private byte[] recvData;
    /**
     * Set independently of recvData; nothing here checks that it equals recvData.length.
     */
    private int recvDataLen;
    private int frameFormat;
    private int frameType;

    public String getRecvId() {
        return recvId;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public byte[] getRecvData() {
        return recvData;
    }

    public void setRecvData(byte[] recvData) {
        this.recvData = recvData;
    }

    public int getRecvDataLen() {
        return recvDataLen;
    }

    public void setRecvDataLen(int recvDataLen) {
        this.recvDataLen = recvDataLen;
    }

    public int getFrameFormat() {
        return frameFormat;
    }

    public void setFrameFormat(int frameFormat) {
        this.frameFormat = frameFormat;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }
}
