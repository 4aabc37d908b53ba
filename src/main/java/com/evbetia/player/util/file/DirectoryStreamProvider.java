/*
 * Lists the files in one directory whose names match given extensions, using java.nio.file, and
 * hands out each Path as a File. newIterable opens a DirectoryStream with a glob.
 * DirectoryStreamFileIterable owns that stream and must be closed to release it. PathFileIterator
 * converts each entry as it is read.
 */
package com.evbetia.player.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

class DirectoryStreamProvider implements FilesIterable.DirectoryIterableProvider {
    // Probes that java.nio.file is usable; a linkage error here makes createProvider fall back to the list provider.
    public DirectoryStreamProvider() {
        try {
            Closeable testIterable = newIterable(new File(""), new String[] {"ext"});
            if (testIterable != null) {
                testIterable.close();
            }
        }
        catch (IOException e) {
            // I/O failures on the probe directory don't matter, only API availability does
        }
    }

    @Override
    public FilesIterable newIterable(File dir, String[] extension) throws IOException {
        // Joins the extensions into a glob alternation, so {"mp3", "ogg"} gives "*.{mp3,ogg}". The
        // stream lists only the directory's direct entries, not subdirectories' contents.
        DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir.toPath(), "*.{" + StringUtils.join(extension, ",") + "}");
        return new DirectoryStreamFileIterable(directoryStream);
    }

    public static class DirectoryStreamFileIterable implements FilesIterable {
        public final DirectoryStream<Path> directoryStream;

        public DirectoryStreamFileIterable(DirectoryStream<Path> directoryStream) {
            this.directoryStream = directoryStream;
        }

        @Override
        public void close() throws IOException {
            directoryStream.close();
        }

        @NotNull
        @Override
        public Iterator<File> iterator() {
            // The DirectoryStream contract allows one iterator per stream, so a second call here
            // throws IllegalStateException. I/O failures during iteration surface as
            // DirectoryIteratorException.
            return new PathFileIterator(directoryStream.iterator());
        }
    }

    public static class PathFileIterator implements Iterator<File> {
        public final Iterator<Path> pathIt;

        public PathFileIterator(Iterator<Path> pathIt) {
            this.pathIt = pathIt;
        }

        @Override
        public boolean hasNext() {
            return pathIt.hasNext();
        }

        @Override
        public File next() {
            return pathIt.next().toFile();
        }
    }
}
