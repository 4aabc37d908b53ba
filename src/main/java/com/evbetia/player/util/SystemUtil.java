/*
 * Renders exceptions as text and polls external processes. getStackTrace writes the message line
 * and the stack trace into a string, which printStackTrace then writes out. Both wait methods poll
 * isTerminated every 100 ms until the process exits or the timeout in milliseconds runs out.
 */
package com.evbetia.player.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class SystemUtil {

	public static String getStackTrace(String message, Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(message);
		// printStackTrace includes the cause chain and any suppressed exceptions.
		ex.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
	
	public static void printStackTrace(PrintStream err, String message, Throwable ex) {
		err.print(getStackTrace(message, ex));
		err.flush();
	}

	public static boolean isTerminated(Process process) {
		try {
			// exitValue throws IllegalThreadStateException while the process is still running, so
			// that exception is the "not yet" answer.
			process.exitValue();
			return true;
		} catch (IllegalThreadStateException ex) {
			return false; 
		}
	}
	
	public static boolean waitFor(Process process, long timeout) throws InterruptedException {
		// The timeout is spent in 100 ms steps, so 250 waits about 300 ms, and zero or a negative
		// value just checks once. The result comes from a final check, so an exit during the last
		// sleep still counts.
		while (timeout > 0 && !isTerminated(process)) {
			Thread.sleep(100);
			timeout -= 100;
		}
		return isTerminated(process);
	}

	public static boolean silentWaitFor(Process process, long timeout) {
		while (timeout > 0 && !isTerminated(process)) {
			try {
				Thread.sleep(100);
				timeout -= 100;
			} catch (Exception ex) {
				break;
			}
		}
		return isTerminated(process);
	}
	
	public static String getMessage(Throwable th){
		if(th != null){
			String message = th.getMessage();
			if (!StringUtils.isBlank(message)) {
				return message;
			} else {
				// A blank or null message falls back to toString, which gives at least the class
				// name.
				return th.toString();
			}
		} else {
			return "NONE";
		}
	}
}
