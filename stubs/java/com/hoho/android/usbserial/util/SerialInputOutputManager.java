// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), not served by the registry.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the port on its own thread and hands each chunk to the listener; writeAsync queues data
 * that the same thread writes between reads.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    private volatile boolean running;
    private int readTimeout = 0;
    private int writeTimeout = 0;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void setWriteTimeout(int timeout) {
        writeTimeout = timeout;
    }

    public void writeAsync(byte[] data) {
        writeQueue.add(data);
    }

    /**
     * Calling start again here starts a second thread on the same port, where the library throws
     * an IllegalStateException once it has been started.
     */
    public void start() {
        running = true;
        thread = new Thread(this, SerialInputOutputManager.class.getSimpleName());
        thread.start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                byte[] out;
                while ((out = writeQueue.poll()) != null) {
                    port.write(out, writeTimeout);
                }
                int len = port.read(buffer, readTimeout);
                if (len > 0 && listener != null) {
                    listener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            running = false;
            if (listener != null) {
                listener.onRunError(e);
            }
        }
    }
}
