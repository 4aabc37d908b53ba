/*
 * Formats memory figures for diagnostics and decides whether the app is signed with the Android
 * debug certificate. The text methods read the Java runtime heap and the native heap through
 * android.os.Debug and divide bytes by MB. printMemoryInfo combines them into a multi-line report.
 * isDebuggable caches its answer in a static field after the first call.
 */
package com.evbetia.player.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.evbetia.player.app.conf.AppContext;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

public class AndroidDebugUtil {
    /**
     * Bytes per megabyte; it is a float so divisions keep their fraction.
     */
    public static final float MB = 1024f * 1024f;
    /**
     * Shared formatter that always prints exactly three fraction digits, so 1.5 becomes "1.500" in
     * the default locale's separator.
     */
    public static DecimalFormat df = new DecimalFormat();
    static {
        df.setMaximumFractionDigits(3);
        df.setMinimumFractionDigits(3);
    }

    public static final X500Principal DEBUG_DN = new X500Principal( "CN=Android Debug,O=Android,C=US" );
    /**
     * Null means not yet computed; the first isDebuggable call fills it.
     */
    public static Boolean isDebuggable = null;

    static public void printMemoryInfo (StringBuilder sb) {
        sb.append( "Java heap: " ).append( getHeapText() ).append( "\n" );
        sb.append( "Native heap: " ).append( getNativeHeapText() ).append( "\n" );

        android.os.Debug.MemoryInfo memInfo = new android.os.Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo( memInfo );

        // Debug.MemoryInfo totals are in kilobytes, so dividing by 1024.0 gives MB.
        sb.append( String.format(
                Locale.getDefault(), "Pss=%.2f MB, Priv=%.2f MB, Shr=%.2f MB",
                memInfo.getTotalPss() / 1024.0,
                memInfo.getTotalPrivateDirty() / 1024.0,
                memInfo.getTotalSharedDirty() / 1024.0
        ) );
        sb.append( "\n" );

        sb.append( "Total estimate: " ).append( getTotalHeapText() );
        // A " !!" marker is added when the max Java heap minus the combined total is under 2 MB.
        // For example, a 256 MB max with 255 MB in use leaves a 1 MB margin and gets " !!".
        if (Runtime.getRuntime().maxMemory() - getTotalHeap() < 2 * MB) {
            sb.append( " !!" );
        } else {
            sb.append( " v" );
        }
    }

    public static String getNativeHeapText () {
        float nativeHeapSize = android.os.Debug.getNativeHeapSize() / MB;
        float nativeHeapFreeSize = android.os.Debug.getNativeHeapFreeSize() / MB;
        float nativeHeapAllocated = android.os.Debug.getNativeHeapAllocatedSize() / MB;

        return
                df.format(nativeHeapAllocated) + " Alloc / " +
                df.format(nativeHeapFreeSize) + " Free /" +
                df.format(nativeHeapSize) + " Max (Mb)";
    }

    /**
     * Sum of the Java heap currently reserved and the native heap size, both in bytes.
     */
    public static long getTotalHeap () {
        long heapSize = Runtime.getRuntime().totalMemory();
        long nativeHeapSize = android.os.Debug.getNativeHeapSize();
        return heapSize + nativeHeapSize;
    }

    public static String getTotalHeapText () {
        long totalMemory = getTotalHeap();
        long maxMemory = Runtime.getRuntime().maxMemory();

        // The total keeps three decimals, while the max is cut to whole MB by the long cast, so
        // 512.9 becomes 512.
        return
                df.format(totalMemory / MB) + " / " +
                (long)(maxMemory / MB) + " MB ";
    }

    public static String getHeapText () {
        long heapSize = Runtime.getRuntime().totalMemory();
        long maxHeapSize = Runtime.getRuntime().maxMemory();
        long heapFreeSize = Runtime.getRuntime().freeMemory();
        // Used heap is the reserved heap minus its free part.
        long heapAllocated = heapSize - heapFreeSize;

        return
                df.format(heapAllocated / MB) + " Used / " +
                df.format(heapSize / MB) + " Alloc / " +
                df.format(maxHeapSize / MB) + " Max (Mb)";
    }

    public static boolean isDebuggable( Context ctx )
    {
        // Once cached, the answer is returned without using ctx again.
        if (isDebuggable == null) {
            // With the shared store's debug flag off, false is cached without checking any
            // signatures.
            if (!AppContext.sharedStore().isDebug()) {
                isDebuggable = false;
                return false;
            }

            boolean debuggable = false;

            try
            {
                PackageInfo pInfo= ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_SIGNATURES);
                Signature signatures[] = pInfo.signatures;

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // The loop stops at the first certificate whose subject equals DEBUG_DN.
                for ( int i = 0; i < signatures.length && !debuggable ;i++)
                {
                    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                    debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                //debuggable variable will remain false
            }
            catch (CertificateException e) {
                //debuggable variable will remain false
            }

            // If the package lookup or certificate parsing failed, false is cached here.
            isDebuggable = debuggable;
        }
        return isDebuggable;
    }
}
