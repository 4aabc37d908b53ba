/*
 * File helpers for splitting a text file into line-aligned chunk files, deleting files with a
 * rename-then-delete fallback, and estimating a file's compressed size by zipping it in memory.
 * splitTextFile writes each chunk under a temporary .tmp name and renames them all once the source
 * has been fully read. On any failure it deletes every chunk it may have made and rethrows as
 * IOException. The delete helpers do not throw for a file that will not go away; they schedule
 * deletion at JVM exit instead.
 */
package com.evbetia.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FSUtil {

    /**
     * Divides specified text file into chunks that are shorter than maxSize
     * bytes and returns an iterator over the chunk files.
     *
     * @param removeOriginal - clean up folder or not
     */
    public static Iterator<File> splitTextFile(File f, int maxSize, boolean removeOriginal) throws IOException {
        Logger logger = Logger.getLogger(FSUtil.class.getName());
        // A file already within maxSize is not split and yields no chunks, so an empty iterator
        // can mean either that no split was needed or that the file was empty.
        if (f.length() <= maxSize) {
            return emptyFileIterator();
        }

        BufferedReader reader = new BufferedReader(new FileReader(f));
        int fileCount = 0;
        String fname = FilenameUtils.removeExtension(f.getName());
        String fExt = FilenameUtils.getExtension(f.getName());
        // The random UUID in every chunk name marks this run, and the final iterateFiles relies on
        // it to pick only these chunks from the parent folder.
        String uid = UUID.randomUUID().toString();
        File parent = f.getParentFile();
        String line;
        try {
            line = reader.readLine();
            if (line == null) {
                return emptyFileIterator();
            }
            while (line != null) {
                // Chunk names take the form name.index.uuid.ext, with .tmp appended while the
                // chunk is being written.
                String outNameTPL = fname + "." + fileCount + "." + uid + "." + fExt;
                String outName = outNameTPL + ".tmp";
                File outFile = new File(parent, outName);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("writing chunk " + fileCount);
                }
                try {
                    byte bytes[] = line.getBytes("UTF-8");
                    // we won't be able to read partial line at the time
                    if (bytes.length + 1 >= maxSize) {
                        throw new IOException("line is too lage");
                    }
                    int addedSize = 0;

                    // Lines are added while the running total stays below maxSize, so each chunk
                    // is shorter than maxSize bytes; the line that does not fit is kept and starts
                    // the next chunk.
                    while ((line != null) && (addedSize + bytes.length + 1 < maxSize)) {
                        out.write(bytes);
                        out.write('\n');
                        addedSize += bytes.length + 1;

                        line = reader.readLine();
                        if (line != null) {
                            bytes = line.getBytes("UTF-8");
                        }
                    }
                } finally {
                    out.close();
                }
                fileCount++;
            }

            //////////////////////////////
            // Rename result
            //////////////////////////////
            // rename chunk files to their final names
            for (int i = 0; i < fileCount; i++) {
                String outNameTPL = fname + "." + i + "." + uid + "." + fExt;
                String outName = outNameTPL + ".tmp";
                File outFile = new File(parent, outName);
                File outFileTPL = new File(parent, outNameTPL);
                // An existing file with the final name is not overwritten; the resulting error
                // leads to cleanup of all chunks.
                if (outFileTPL.exists()) {
                    throwRenameError("already exists: " + outFileTPL.getAbsolutePath());
                }
                // A failed rename still counts as success if the target now exists.
                if (!outFile.renameTo(outFileTPL) && !outFileTPL.exists()) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                    throwRenameError(outFile.getAbsolutePath() + " to " + outFileTPL.getAbsolutePath());
                }
            }

            //////////////////////////////
            // Delete original file
            //////////////////////////////
            if (removeOriginal) {
                // The reader is closed before the source is deleted, since an open handle can
                // block deletion on some systems.
                try {
                    reader.close();
                } catch (Exception ex) {
                }
                if (!f.delete() && f.exists()) {
                    throw new IOException("can't delete dile " + f.getAbsolutePath());
                }
            }

            // Matches files directly in parent, not in subfolders, whose names end with .uuid.ext,
            // which are the renamed chunks of this run.
            return FileUtils.iterateFiles(parent, new String[]{uid + "." + fExt}, false);
        } catch (Throwable t) {
            // delete all results
            for (int i = 0; i < fileCount; i++) {
                // Both the temporary and the final name of each chunk written so far are deleted,
                // because the failure may come before or after renaming.
                String outNameTPL = fname + "." + i + "." + uid + "." + fExt;
                String outName = outNameTPL + ".tmp";
                new File(parent, outName).delete();
                new File(parent, outNameTPL).delete();
            }
            throw new IOException("error transferring file", t);
        } finally {
            // Closing again after an earlier close has no further effect.
            try {
                reader.close();
            } catch (Exception ex) {
            }
        }
    }

    public static Iterator<File> emptyFileIterator() {
        return Collections.<File>emptyList().iterator();
    }

    /**
     * Try delete.
     */
    public static boolean deleteFiles(File... files) {
        // The result of each delete is ignored and true is always returned; the list overload
        // below behaves the same way.
        for (File file : files) {
            deleteFile(file);
        }
        return true;
    }

    /**
     * Try delete.
     */
    public static boolean deleteFiles(List<File> files) {
        for (File file : files) {
            deleteFile(file);
        }
        return true;
    }

    /**
     * Try delete.
     */
    public static boolean deleteFile(File file) {
        // If the direct delete fails, the file is renamed to name.tmp and deletion is tried again
        // under that name; if that also fails, it is scheduled for deletion at JVM exit and false
        // is returned.
        boolean result = true;
        if (!file.delete()) {
            File tmp = new File(file.getAbsolutePath() + ".tmp");
            if (file.renameTo(tmp)) {
                file = tmp;
            }
            result = file.delete();
            if (!result) {
                file.deleteOnExit();
            }
        }
        return result;
    }

    public static void throwRenameError(String msg) throws IOException {
        throw new IOException("can't rename " + msg);
    }

    /**
     * Estimates the compressed size of the file by zipping it in memory.
     */
    public static long estimateZippedFileSize(File f) {
        Logger logger = Logger.getLogger(FSUtil.class.getName());

        // For a missing file this returns length(), which is 0 for a file that does not exist.
        if (!f.exists()) {
            return f.length();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            byte[] buffer = new byte[1024];
            zos = new ZipOutputStream(bos);
            ZipEntry ze = new ZipEntry("test");
            zos.putNextEntry(ze);

            // compute as if it was zipped
            fis = new FileInputStream(f);
            int len;
            while ((len = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }

            zos.closeEntry();
        } catch (Exception ex) {
            logger.warning("Could not estimate the zipped size of " + f.getAbsolutePath());
        } finally {
            IOUtils.closeQuietly(zos);
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(bos);
        }

        // The size is read after zos is closed, so it includes the zip headers and central
        // directory; after an error it reflects only what was written before the failure.
        return bos.size();
    }

    /**
     * Reports about file bulk operations results.
     */
    public interface FileBulkResult {
        /**
         * Fields in an interface are implicitly static and final, so both are constants fixed at
         * zero.
         */
        int successCount = 0;
        int failCount = 0;
    }

}
