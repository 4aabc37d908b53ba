/*
 * Connects to one USB serial device, chosen by the vendor and product ids kept in the shared
 * store, and turns its line-based ASCII input into events. tryToListenDevice probes attached
 * drivers and picks the matching one. It opens the port at once if permission is already held;
 * otherwise it asks for permission, and the broadcast receiver opens the port when the grant
 * arrives. Opening starts a SerialInputOutputManager whose listener splits incoming data into
 * CRLF-terminated lines and forwards them to EventsHandler. sendCommand writes through that same
 * manager, so it only works after a port was opened, and closeConnections stops it.
 */
package com.evbetia.player.app.serialevents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.util.AndroidUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class SerialEventsManager  extends Loggable {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static SerialEventsManager instance;
    private final Context context;
    private static final String USB_PERMISSION_ACTION = "USB_PERMISSION_ACTION";
    private final UsbManager usbManager;
    private UsbSerialPort usbSerialPort;
    private SerialInputOutputManager usbIoManager;
    private UsbSerialDriver usbSerialDriver;
    private UsbDevice usbDevice;
    private final SharedStore sharedStore;
    /**
     * Holds received text that has not yet ended in CRLF; onNewData appends to it and cuts off
     * each complete line as it is consumed.
     */
    private String readBuffer = "";
    private BroadcastReceiver usbPermissionReceiver;

    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    private SerialEventsManager(Context context) {
        this.context = context;
        sharedStore = AppContext.getInstance().getSharedStore();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        logInfo("USBmanager : " + usbManager);
    }

    public static SerialEventsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SerialEventsManager(context);
        }
        return instance;
    }

    public void tryToListenDevice() {
        // The default probe table is extended with two vendor/product id pairs mapped to the
        // Prolific driver, so devices with those ids are matched as well.
        ProbeTable probeTable = UsbSerialProber.getDefaultProbeTable();
        probeTable.addProduct(1659, 9171, ProlificSerialDriver.class);
        probeTable.addProduct(6790, 29987, ProlificSerialDriver.class);
        UsbSerialProber prober = new UsbSerialProber(probeTable);
        final List<UsbSerialDriver> availableDrivers = getAvailableDrivers(prober);
        if (availableDrivers.isEmpty()) {
            logInfo("availableDrivers.isEmpty()");
            return;
        }
        final Integer prefSerialEventsVendorId = sharedStore.getPrefSerialEventsVendorId();
        final Integer prefSerialEventsProductId = sharedStore.getPrefSerialEventsProductId();
        logInfo("looking device with vendorId: " + prefSerialEventsVendorId + " and productId: " + prefSerialEventsProductId);
        // The first driver whose device ids equal the stored preferences is kept; with no match
        // the driver and device fields stay as they were.
        for (UsbSerialDriver driver : availableDrivers) {
            logInfo("found device with vendorId: " + driver.getDevice().getVendorId() + " and productId: " + driver.getDevice().getProductId());
            if (driver.getDevice().getVendorId() == prefSerialEventsVendorId && driver.getDevice().getProductId() == prefSerialEventsProductId) {
                usbSerialDriver = driver;
                usbDevice = driver.getDevice();
                break;
            }
        }
        if (usbSerialDriver == null || usbDevice == null) {
            logInfo("Didn't find usb device - stop");
            return;
        }
        // Only the first port of the driver is used.
        usbSerialPort = usbSerialDriver.getPorts().get(0);
        if (usbDevice == null || usbSerialPort == null) {
            return;
        }
        if (usbManager.hasPermission(usbDevice)) {
            logInfo("usb permission is granted");
            sendOpenSignal();
        } else {
            logInfo("No usb permission. Requesting permission");
            // This reads the record that requestPermissionWithRoot saves for this vendor/product
            // pair, so the root request is tried once per pair; the intent-based request is made
            // in both cases.
            final boolean isPermissionRequestedWithRoot =
                    AppContext.getInstance().getSharedStore().isUsbDevicePermissionGranted(usbDevice.getVendorId(), usbDevice.getProductId());
            if (!isPermissionRequestedWithRoot) {
                logInfo("Requesting permission with root");
                requestPermissionWithRoot();
            }
            logInfo("Requesting permission with intent");
            requestPermissionWithIntent();
        }
    }

    private List<UsbSerialDriver> getAvailableDrivers(UsbSerialProber prober) {
        // Starts as an empty list so a failing probe yields no drivers and tryToListenDevice
        // returns early instead of seeing an exception.
        List<UsbSerialDriver> availableDrivers = Collections.emptyList();
        try {
            availableDrivers = prober.findAllDrivers(usbManager);
        } catch (Exception e) {
            logError("Cannot receive usb drivers from UsbManager");
        }
        return availableDrivers;
    }

    private void requestPermissionWithIntent() {
        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
        // The receiver is registered only on the first request and kept in the field, so repeated
        // requests do not register a second receiver.
        if (usbPermissionReceiver == null) {
            usbPermissionReceiver = getUsbPermissionBroadcastReceiver();
            context.registerReceiver(usbPermissionReceiver, filter);
        }
        usbManager.requestPermission(usbDevice, getUsbPermissionPendingIntent(context));
    }

    /**
     * The pair is saved only after grantUSBPermission returns without throwing, and before reboot
     * is called. Any exception is logged and false is returned.
     */
    private boolean requestPermissionWithRoot() {
        try {
            final UsbPermissionRetriever usbPermissionRetriever = new UsbPermissionRetriever(context);
            usbPermissionRetriever.grantUSBPermission(usbDevice);
            AndroidAppContext.getInstance().getSharedStore().saveUsbDevicePermissionDevice(usbDevice.getVendorId(), usbDevice.getProductId());
            usbPermissionRetriever.reboot();
            return true;
        } catch (Exception e) {
            logError("Can not request permission using Root for the device", e);
        }
        return false;
    }

    /**
     * Does nothing unless a port was opened and its manager created; the manager is stopped before
     * the port is closed, and an exception from either is logged.
     */
    public void closeConnections() {
        if (usbSerialPort != null && usbIoManager != null) {
            try {
                usbIoManager.stop();
                usbSerialPort.close();
            } catch (Exception e) {
                logError("closeConnections error: ", e);
            }
        }
    }

    private PendingIntent getUsbPermissionPendingIntent(Context context) {
        // Request code 0 and the same action string are used on every call, so each PendingIntent
        // targets the broadcast that the registered receiver filters on.
        return PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION), AndroidUtil.addMutableFlag(0));
    }

    private BroadcastReceiver getUsbPermissionBroadcastReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                logInfo("received permission");
                // Only the permission action is handled; when the grant extra is false or missing,
                // only an error is logged and the port stays closed.
                if (USB_PERMISSION_ACTION.equals(action)) {
                    final boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {
                        sendOpenSignal();
                    } else {
                        logError("getUsbPermissionBroadcastReceiver, usb permission not granted");
                    }
                }
            }
        };
    }

    private void sendOpenSignal() {
        // Fixed line settings: 115200 baud, 8 data bits, 1 stop bit, no parity, with 500 ms read
        // and write timeouts. If any step throws, the error is logged, the port and connection are
        // closed and usbIoManager is not started.
        UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
        try {
            usbSerialPort.open(usbConnection);
            usbSerialPort.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
            usbIoManager = new SerialInputOutputManager(usbSerialPort, getListener());
            usbIoManager.setReadTimeout(500);
            usbIoManager.setWriteTimeout(500);
            // From here incoming bytes reach the listener below, and sendCommand can write because
            // usbIoManager is set.
            usbIoManager.start();
            logInfo("start to listen signals");
        } catch (Exception e) {
            logError("sendOpenSignal exception: ", e);
            try {
                usbSerialPort.close();
            } catch (Exception closeException) {
                logError("sendOpenSignal close error: ", closeException);
            }
            if (usbConnection != null) {
                usbConnection.close();
            }
        }
    }

    private SerialInputOutputManager.Listener getListener() {
        return new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                // A chunk may end mid-line, so bytes are decoded as US-ASCII and appended to
                // readBuffer, and only complete lines are taken out.
                readBuffer += new String(data, Charset.forName("US-ASCII"));

                while (readBuffer.length() > 0 && readBuffer.contains("\r\n")) {
                    // The line is cut at the first LF and trimmed, which drops the CR. Example:
                    // buffer "go[5]\r\nab" gives command "go[5]" and an event "go[5]". It then
                    // gives a parameter event "go5", built from the text before '[' plus the text
                    // between the brackets. readBuffer becomes "ab" and waits for more data.
                    String command = readBuffer.substring(0, readBuffer.indexOf("\n")).trim();
                    logInfo("get new Signal: " + readBuffer);
                    eventsHandler.getValue().onEvent(Collections.singletonList(command));
                    int openingBracket = command.indexOf("[");
                    int closingBracket = command.indexOf("]");
                    // only signals of the form "name[parameter]" carry a parameter event
                    if (openingBracket >= 0 && closingBracket > openingBracket) {
                        String parameter = command.substring(0, openingBracket) + command.substring(openingBracket + 1, closingBracket);
                        eventsHandler.getValue().onEvent(Collections.singletonList(parameter));
                    }
                    readBuffer = readBuffer.substring(readBuffer.indexOf("\n") + 1);
                }
            }

            @Override
            public void onRunError(Exception e) {
                logError("SerialInputOutputManager, onRunError: ", e);
            }
        };
    }

    /**
     * Only the value of the first entry is sent, encoded as US-ASCII and followed by a separate
     * CRLF write. An empty list sends nothing, and if no port has been opened yet the command is
     * dropped with a warning.
     */
    public void sendCommand(List<TouchOpenApplicationAdditParamsModel> params) {
        if (params.size() > 0) {
            final String value = params.get(0).getValue();
            final byte[] valueBytes = value.getBytes(Charset.forName("US-ASCII"));
            try {
                if (usbIoManager != null) {
                    logInfo("Sending command: " + new String(valueBytes));
                    usbIoManager.writeAsync(valueBytes);
                    logInfo("Sending \\r\\n");
                    usbIoManager.writeAsync("\r\n".getBytes(Charset.forName("US-ASCII")));
                } else {
                    logWarning("Can not send command. UsbIoManager is null");
                }
            } catch (final Exception e) {
                logError("Can not send command. Exception occurs: ", e);
            }
        }
    }
}
