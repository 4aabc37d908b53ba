/*
 * Declares an empty public final class with no fields or methods.
 */
package com.evbetia.player.util.file;

public final class DirectoryStreamProvider$$ExternalSyntheticApiModelOutline0 {
}
