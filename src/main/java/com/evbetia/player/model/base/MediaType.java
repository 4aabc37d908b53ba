/*
 * Classifies media as image, video or otherwise by file extension or mime type, with binary as the
 * fallback for anything unrecognised or null. Name and URL checks strip any query and fragment,
 * take the extension and look it up in fixed sets, ignoring case.
 */
package com.evbetia.player.model.base;

import org.apache.commons.io.FilenameUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Kind of a media file. Extensions are compared lowercased and without the dot.
 */
public enum MediaType {
    /**
     * The constant names double as mime main types in getMimeMediaType, so renaming one changes
     * what it matches.
     */
    image, video, binary, text;

    public static final Set<String> imageExt = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp")));

    public static final Set<String> videoExt = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "mp4", "m4v", "webm", "mkv", "3gp", "mov", "ts", "mpg", "mpeg", "avi")));

    /**
     * null becomes binary
     */
    public static MediaType safe(MediaType type) {
        return type != null ? type : binary;
    }

    /**
     * Type by the extension of a file name or URL; query and fragment of a URL are ignored.
     */
    public static MediaType getByExtension(String url) {
        // Image is tested first, though the two extension sets share no entry.
        if (isImageFileName(url)) {
            return image;
        }
        if (isVideoFileName(url)) {
            return video;
        }
        return binary;
    }

    /**
     * Type by a mime type ("image/png") or its main part alone ("IMAGE").
     */
    public static MediaType getMimeMediaType(String mimeType) {
        if (mimeType != null) {
            int slash = mimeType.indexOf('/');
            // Only the part before the first slash is compared, after trimming and lowercasing;
            // for example, " Video/mp4" gives video and "application/pdf" gives binary.
            String main = (slash >= 0 ? mimeType.substring(0, slash) : mimeType).trim().toLowerCase(Locale.ROOT);
            for (MediaType type : values()) {
                // "text/plain" matches the text constant here, although getByExtension never
                // returns text.
                if (type.name().equals(main)) {
                    return type;
                }
            }
        }
        return binary;
    }

    public static boolean isImageFileName(String name) {
        return isImageFileExtension(getExtension(name));
    }

    public static boolean isVideoFileName(String name) {
        return isVideoFileExtension(getExtension(name));
    }

    public static boolean isImageFileExtension(String ext) {
        return ext != null && imageExt.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isVideoFileExtension(String ext) {
        return ext != null && videoExt.contains(ext.toLowerCase(Locale.ROOT));
    }

    private static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        int end = name.length();
        // Cuts at the first '?' and at an earlier '#', so "clip.MP4?v=2#t" yields "MP4", which the
        // lookups then lowercase.
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        // A name with no dot yields an empty extension, which neither set contains.
        return FilenameUtils.getExtension(name.substring(0, end));
    }

    public boolean isImage() {
        return this == image;
    }

    public boolean isVideo() {
        return this == video;
    }

    public boolean isImageOrVideo() {
        return isImage() || isVideo();
    }
}
