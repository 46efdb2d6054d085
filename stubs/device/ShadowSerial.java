/*
 * Stand-in for the serial port driver (libserial-util), registered as the Robolectric shadow of
 * com.common.apiutil.serial.Serial: the port is the named device file, opened for reading and
 * writing (a FIFO stands for the port here).
 */
package device;

import com.common.apiutil.serial.Serial;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Serial.class)
public class ShadowSerial {
    private static final Map<FileDescriptor, RandomAccessFile> PORTS = new ConcurrentHashMap<>();

    @RealObject
    private Serial realSerial;

    @Implementation
    protected static FileDescriptor open(String path, int baudrate, int flags) {
        try {
            RandomAccessFile port = new RandomAccessFile(path, "rw");
            PORTS.put(port.getFD(), port);
            return port.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void close() throws IOException {
        RandomAccessFile port = PORTS.remove((FileDescriptor) ReflectionHelpers.getField(realSerial, "mFd"));
        if (port != null) {
            port.close();
        }
    }
}
