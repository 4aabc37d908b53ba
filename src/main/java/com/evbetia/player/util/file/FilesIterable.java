/*
 * Defines a closable, iterable listing of files, a shared empty listing, and the provider type
 * that opens a listing for a directory and an extension set.
 */
package com.evbetia.player.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public interface FilesIterable extends Closeable, Iterable<File> {
    FilesIterable EMPTY = new FilesIterable() {
        @Override
        public void close() throws IOException {
        }

        @NotNull
        @Override
        public Iterator<File> iterator() {
            return Collections.<File>emptyList().iterator();
        }
    };

    /**
     * Resolved once, when the interface is initialized; it falls back to the list-based provider
     * if the stream-based one cannot be loaded.
     */
    DirectoryIterableProvider PROVIDER = DirectoryListProvider.createProvider("DirectoryStreamProvider");

    interface DirectoryIterableProvider {
        FilesIterable newIterable(File dir, String[] extension) throws IOException;
    }
}
