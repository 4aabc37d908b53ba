/*
 * Writes an HTML dump of every live thread to a PrintWriter, grouped by thread group.
 * threadStatusAsHtml first sorts threads into an insertion-ordered map keyed by a descriptive
 * group label, using addMultimapValue to create each list on first use. It then walks that map
 * twice: once for a one-line summary per thread, and once more adding each thread's stack frames.
 */
package com.evbetia.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DebugUtil {

    public static void threadStatusAsHtml(PrintWriter writer) {
        writer.println("<br/>---------- threads ---------------<br/>");

        // Snapshot of the threads at this moment; stack traces are read again later for each
        // thread, so they can differ from this snapshot.
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet(); // Get active threads & their stacks

        Map<String, Collection<Thread>> groupThreadsMap = new LinkedHashMap<String, Collection<Thread>>();
        // Caches one label per ThreadGroup so the parent chain is walked only once for each group.
        Map<ThreadGroup, String> namesMap = new HashMap<ThreadGroup, String>();
        for (Thread t : threadSet) {
            ThreadGroup tGroup = t.getThreadGroup();
            if (tGroup != null) {
                String gName = namesMap.get(tGroup);
                if (gName == null) {
                    gName = "";
                    StringBuilder addedInfo = new StringBuilder()
                            .append(" activeCount:").append(tGroup.activeCount()).append(" ,isDestroyed:").append(tGroup.isDestroyed())
                            .append(", isDaemon:").append(tGroup.isDaemon()).append(", maxPriority:").append(tGroup.getMaxPriority());

                    // The label lists the chain from the group up to the root, for example
                    // /worker/main/system, followed by the group's counts and flags.
                    ThreadGroup parentGroup = tGroup;
                    while (parentGroup != null) {
                        gName = gName + "/" + parentGroup.getName();
                        parentGroup = parentGroup.getParent();
                    }
                    gName += addedInfo.toString();
                    namesMap.put(tGroup, gName);
                }

                addMultimapValue(groupThreadsMap, gName, t);
            } else {
                // getThreadGroup returns null once a thread has terminated, so such threads share
                // the Died list.
                addMultimapValue(groupThreadsMap, "Died", t);
            }
        }

        for (String tGroupName : groupThreadsMap.keySet()) {
            writer.println(tGroupName + "<br/>");
            for (Thread t : groupThreadsMap.get(tGroupName)) {
                String threadInfo = t.getName() + "[" + t.getId() + "] isAlive: " + t.isAlive() + ", isInterrupted: "
                        + t.isInterrupted() + ", priority: " + t.getPriority() + ", isDaemon: " + t.isDaemon();

                // Ten non-breaking spaces indent each thread under its group label; the stack
                // frames below use twenty.
                writer.println(StringUtils.repeat("&nbsp;", 10) + threadInfo + "<br/>");
            }
        }

        writer.println("<br/>---------- thread detail ---------<br/>");

        for (String tGroupName : groupThreadsMap.keySet()) {
            writer.println(tGroupName + "<br/>");
            for (Thread t : groupThreadsMap.get(tGroupName)) {
                String threadInfo = t.getName() + "[" + t.getId() + "] isAlive: " + t.isAlive() + ", isInterrupted: "
                        + t.isInterrupted() + ", priority: " + t.getPriority() + ", isDaemon: " + t.isDaemon();
                writer.println(StringUtils.repeat("&nbsp;", 10) + threadInfo + "<br/>");

                StackTraceElement[] methodSTE = t.getStackTrace();
                for (StackTraceElement methodRec : methodSTE) {
                    writer.print(StringUtils.repeat("&nbsp;", 20));
                    writer.print(methodRec.toString());
                    writer.println("<br/>");
                }
            }
        }

        writer.println("<br/><br/>");
    }

    /**
     * Appends value to the list for key, creating an ArrayList on first use; duplicate values are
     * kept.
     */
    public static <K, T> void addMultimapValue(Map<K, Collection<T>> map, K key, T value) {
        Collection<T> values = map.get(key);
        if (values == null) {
            values = new ArrayList<T>();
            map.put(key, values);
        }
        values.add(value);
    }
}
