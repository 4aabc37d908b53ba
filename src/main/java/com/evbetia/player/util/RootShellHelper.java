/*
 * Runs shell commands as root through su, returning the exit code together with merged stdout and
 * stderr, and uses that to chmod files and grant this package runtime permissions via pm.
 * initRootPermissions checks an in-process volatile flag and a persisted boolean property, setting
 * both before starting a background thread that performs the grants.
 */
package com.evbetia.player.util;

import android.Manifest;

import com.evbetia.player.app.conf.AppPropertyStoreHelper;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

public class RootShellHelper
{

	/**
	 * Persisted before the grant thread starts, so later launches skip the grant whatever its
	 * outcome.
	 */
	private static final AppPropertyStoreHelper.AppBoolProperty PREF_PERMISSIONS_INIT = new AppPropertyStoreHelper.AppBoolProperty(ctx -> ctx.getRuntimeStore(), "app.shell.permissionsInit", RootShellHelper.class.getSimpleName() + ".PREF_PERMISSIONS_INIT");

	/**
	 * Lets repeat calls in one process return without reading the store.
	 */
	private static volatile boolean isPermissionInitialized = false;

	// runs the command through su and returns the exit code with the combined stdout/stderr output
	public static Pair<Integer, String> invokeCommand(ObjectLogger logger, String command) throws IOException, InterruptedException
	{
		logger.debug("shell " + command);
		// Merging stderr into stdout lets one reader drain all output; the appended exit ends the
		// su shell once the command succeeds.
		Process process = (new ProcessBuilder()).redirectErrorStream(true).command("su", "-c", command + " && exit").start();
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Strings.UTF8))) {
				while ((line = reader.readLine()) != null) {
					logger.debug("shell output: " + line);
					sb.append(line).append("\n");
				}
			}

			// Output is read to end of stream before waitFor; each line gets a newline, so lines a
			// and b give "a\nb\n".
			return Pair.create(process.waitFor(), sb.toString());
		} finally {
			process.destroy();
		}
	}
	
	public static void chmod(ObjectLogger logger, File f, String accessCode) throws IOException, InterruptedException
	{
		// Wraps the path in single quotes and turns each inner quote into '\'' so it stays one
		// argument, e.g. it's becomes 'it'\''s'.
		String quotedPath = "'" + f.getAbsolutePath().replace("'", "'\\''") + "'";
		Pair<Integer, String> result = invokeCommand(logger, "chmod " + accessCode + " " + quotedPath);
		if (result.first != 0) {
			throw new IOException(String.format("Can not update file permissions: code %d, %s", result.first, result.second));
		}
	}

	public static void initRootPermissions(final IAndroidAppContext context)
	{
		if (!isPermissionInitialized) {
			isPermissionInitialized = true;

			if (!PREF_PERMISSIONS_INIT.get(context)) {
				PREF_PERMISSIONS_INIT.set(context, true);
				new Thread(() -> setInitialRootPermissions(context), "PermissionInit").start();
			}
		}
	}

	public static void setInitialRootPermissions(final IAndroidAppContext context)
	{
		// Without root access nothing is granted, though both flags are already set.
		if (RootTools.isAccessGiven()) {
			String[] permissions = {
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
			};

			ObjectLogger logger = new ObjectLogger(context.getLogger(), RootShellHelper.class);
			String packageName = context.getContext().getPackageName();
			for (int i = 0; i < permissions.length; i++) {
				String perm = permissions[i];
				try {
					Pair<Integer, String> result = invokeCommand(logger, String.format("pm grant %s %s", packageName, perm));
					// Success needs exit code 0 and blank output; any printed text is logged as
					// unexpected.
					if (result.first == 0 && StringUtils.isBlank(result.second)) {
						logger.debug("invoked grant for " + perm);
					} else {
						logger.warn(String.format("unexpected result from grant permissions %s %s", result.first + "", result.second));
					}
				} catch(Exception e) {
					logger.warn("granting " + perm + " has failed " + e.getMessage());
				}
			}

		}
	}

}
