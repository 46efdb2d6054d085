/*
 * Declares native int-returning calls for a card device (open, close, seek, block verify, read and
 * write), bound to the mifare7003Plus library loaded once by the static block.
 */
package android.pt;

public class Cmifare {

    static {
        try {
            // Runs once when the class is first used, so the natives are linked before any
            // instance method runs.
            System.loadLibrary("mifare7003Plus");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native int open();

    public native int close();

    public native int seek(byte[] buff);

    public native int verifyMifareCard(int Mode, int SecNr, byte KeyBuf[], int key_len);

    public native int readMifareCard(int blkno, byte[] pDataBuffer);

    public native int writeMifareCard(int blkno, byte[] pDataBuffer, int nLen);

}
