package com.evbetia.player.offline;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case; names equal but for case fall back to the exact order.
 */
class ListFilenameComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        int result = f1.getName().compareToIgnoreCase(f2.getName());
        return result != 0 ? result : f1.getName().compareTo(f2.getName());
    }
}
