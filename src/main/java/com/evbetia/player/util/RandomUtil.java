/*
 * Creates Random instances seeded from a per-call HMAC-SHA1 digest. createRandom gathers time, a
 * static counter, and process and build identifiers into a key. It signs a fresh random UUID
 * string with that key and seeds a SecureRandom with the result. RndData supplies the device part
 * of the key.
 */
package com.evbetia.player.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RandomUtil {
    /**
     * Set at class load and pre-incremented on each call, so two calls within the same nanosecond
     * still produce different keys.
     */
    static long uval = System.nanoTime();
    static RndData rndData = new RndData();

    @SuppressLint("TrulyRandom")
    public static Random createRandom() {
        ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
        DataOutputStream seedBufferOut = new DataOutputStream(seedBuffer);

        try {
            seedBufferOut.writeLong(System.nanoTime());
            seedBufferOut.writeLong(++uval); // ensure that every seed is unique
            rndData.writeDeviceSeed(seedBufferOut);

            SecretKey secretKey = new SecretKeySpec(seedBuffer.toByteArray(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);

            // The HMAC-SHA1 digest is 20 bytes; any failure from the key, the Mac lookup or the
            // encoding is rethrown as an unchecked exception.
            return new SecureRandom(mac.doFinal(UUID.randomUUID().toString().getBytes(Strings.UTF8)));
        }
        catch (Exception e) {
            throw new RuntimeException("WTF", e);
        }
    }

    static class RndData {
        public void writeDeviceSeed(DataOutputStream seedBufferOut) throws IOException {
            seedBufferOut.writeLong(android.os.Process.myPid());
            seedBufferOut.writeLong(android.os.Process.myTid());
            seedBufferOut.writeLong(android.os.Process.myUid());
            seedBufferOut.write(getBuildFingerprintAndDeviceSerial());
        }

        /**
         * Gets the hardware serial number of this device.
         *
         * @return serial number or null if it can't be found.
         */
        private String getDeviceSerialNumber() {
            String serial = null;

            try {
                // Read by reflection so that a missing or inaccessible field yields null instead
                // of an error; every exception is ignored.
                serial = (String) Build.class.getField("SERIAL").get(null);
            }
            catch (Exception e) { }

            return serial;
        }

        private byte[] getBuildFingerprintAndDeviceSerial() {
            StringBuilder result = new StringBuilder();
            String fingerprint = Build.FINGERPRINT;

            if (fingerprint != null) {
                result.append(fingerprint);
            }

            String serial = getDeviceSerialNumber();

            if (serial != null) {
                result.append(serial);
            }

            // The fingerprint and serial are joined with no separator, and null parts are skipped.
            return result.toString().getBytes(Strings.UTF8);
        }
    }
}
