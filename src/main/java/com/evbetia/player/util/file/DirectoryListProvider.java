/*
 * Lists a directory's files with Commons IO and picks, by class name, which directory lister the
 * file package uses. createProvider loads the named class from the FilesIterable package. If that
 * fails in any way, it logs at debug level and returns this list-based provider. newIterable wraps
 * a non-recursive file iterator in a FileIterable.
 */
package com.evbetia.player.util.file;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

class DirectoryListProvider implements FilesIterable.DirectoryIterableProvider {
    public DirectoryListProvider() {
    }

    @Override
    public FilesIterable newIterable(File dir, final String[] extension) throws IOException {
        return new FileIterable(FileUtils.iterateFiles(dir, extension, false));
    }

    /**
     * Catching Throwable also covers linkage errors raised while the named class initializes or
     * its constructor probes its APIs, and a ClassCastException if that class is not a provider.
     */
    public static FilesIterable.DirectoryIterableProvider createProvider(final String name) {
        try {
            return (FilesIterable.DirectoryIterableProvider)Class.forName(FilesIterable.class.getPackage().getName() + "." + name).newInstance();
        }
        catch (Throwable t) {
            AppContext.logger().debug(DirectoryListProvider.class, "using list file iterator");
            return new DirectoryListProvider();
        }
    }

    /**
     * Single-use: the first call to iterator or close sets wasRequested, so any later iterator
     * call throws IllegalStateException.
     */
    public static class FileIterable implements FilesIterable {
        public final Iterator<File> fileIt;
        public boolean wasRequested = false;

        public FileIterable(Iterator<File> fileIt) {
            this.fileIt = fileIt;
        }

        @Override
        public void close() throws IOException {
            wasRequested = true;
        }

        @NotNull
        @Override
        public Iterator<File> iterator() {
            if (wasRequested) {
                throw new IllegalStateException("iterator already requested or iterable was closed");
            }
            wasRequested = true;
            return fileIt;
        }
    }
}
