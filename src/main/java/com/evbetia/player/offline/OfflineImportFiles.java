/*
 * Selects the files in an import directory that the offline import can handle, and returns them in
 * a fixed order for playlist building.
 */
package com.evbetia.player.offline;

import com.evbetia.player.model.base.MediaType;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class OfflineImportFiles {

    public static final String screenPackExtension = "nvscr";
    /**
     * Composite packages are unpacked entry by entry instead of being played as media; nvscr marks
     * a screen pack.
     */
    public static final Set<String> compositeExtensions = new HashSet<>(new ArrayList<String>(Arrays.asList("nvc", screenPackExtension)));
    public static final Set<String> fontsZipExtensions = new HashSet<>(new ArrayList<String>(Arrays.asList("zip")));

    public static List<File> getImportFiles(File dir) throws IOException {
        final Set<String> supportedExt = new HashSet<>();
        supportedExt.addAll(MediaType.imageExt);
        supportedExt.addAll(MediaType.videoExt);
        supportedExt.addAll(compositeExtensions);
        supportedExt.addAll(fontsZipExtensions);

        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.exists()) {
                    // Extensions are lowercased before lookup, so CLIP.MP4 is checked as mp4.
                    String ext = FilenameUtils.getExtension(file.getName()).toLowerCase();
                    return supportedExt.contains(ext);
                }
                return false;
            }
        });

        // listFiles returns null for a non-directory or a read error, which gives an empty list.
        // The result is a fixed-size list sorted in place.
        List<File> list = Arrays.asList(files == null ? new File[0] : files);
        Collections.sort(list, new ListFilenameComparator());
        return list;
    }

}
