// Stand-in for RootTools (com.stericson.RootTools.RootTools), not served by the registry.
package com.stericson.RootTools;

import com.stericson.RootShell.execution.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootTools {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"};

    public static boolean isRootAvailable() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when "su -c id" answers with uid 0.
     */
    public static boolean isAccessGiven() {
        if (!isRootAvailable()) {
            return false;
        }
        try {
            Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                process.waitFor();
                return line != null && line.contains("uid=0");
            }
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    public static Shell getShell(boolean root) throws IOException {
        if (root && !isRootAvailable()) {
            throw new IOException("root is not available");
        }
        // Each call gives a new Shell that starts nothing yet, where the library hands back one
        // running shell that it reuses.
        return new Shell(root ? "su" : "sh");
    }
}
