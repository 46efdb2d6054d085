/*
 * Wraps a Cmifare instance in an open/close lifecycle: open must succeed before seek, verify, read
 * or write reach Cmifare, and each of them returns -1 while the wrapper is not open. Results from
 * Cmifare pass through unchanged except for seek, which is reduced to 0 or -1.
 */
package android.pt.mifare;

import android.pt.Cmifare;

public class Mifare {
    Cmifare cmifare = null;
    /**
     * Set only after Cmifare.open returns a non-negative value, and cleared again by close.
     */
    boolean use = false;

    public static String getVersion() {
        return "V1.0";
    }

    public int open() {
        int ret = 0;
        cmifare = new Cmifare();
        ret = cmifare.open();
        if (ret < 0) {
            return -1;
        }
        use = true;
        return ret;
    }

    public int close() {
        if (!use) {
            return 0;
        }
        cmifare.close();
        use = false;
        cmifare = null;
        return 0;
    }

    public int seek(byte[] type) {
        int ret = 0;
        if (!use) {
            return -1;
        }
        ret = cmifare.seek(type);
        // Only a raw result of 0x03 counts as success; any other value, including 0, gives -1.
        if (ret == 0X03) {
            return 0;
        } else
            return -1;
    }

    public int verifyMifareCard(int nAuthType, int nBlockNo,
                                byte[] pPasswd, int nPasLen) {
        if (!use) {
            return -1;
        }
        if (nAuthType < 0X60 || nAuthType > 0X61) {
            return -2;
        }
        return cmifare.verifyMifareCard(nAuthType, nBlockNo, pPasswd, nPasLen);
    }

    public int readMifareCard(int nBlockNo, byte[] pReadData) {
        if (!use) {
            return -1;
        }
        return cmifare.readMifareCard(nBlockNo, pReadData);
    }

    public int writeMifareCard(int nBlockNo, byte[] pWriteData, int nWdatalen) {
        if (!use) {
            return -1;
        }
        return cmifare.writeMifareCard(nBlockNo, pWriteData, nWdatalen);
    }

}
