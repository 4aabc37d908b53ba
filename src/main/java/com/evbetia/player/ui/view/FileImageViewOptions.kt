/*
 * Gives the extension of an optional file's absolute path, recomputed through FilenameUtils on
 * each read.
 */
package com.evbetia.player.ui.view

import java.io.File

import org.apache.commons.io.FilenameUtils

class FileImageViewOptions(private val file: File?) {
    val extension: String?
        get() = FilenameUtils.getExtension(file?.absolutePath)
}
