/*
 * Parses a publication chosen by file extension: only "epub" reaches EpubParser, and any other
 * extension or Format gives null. getAuthorName joins the author names with ", ".
 */
package org.readium.r2.testapp.utils.extensions

import org.readium.r2.shared.format.Format
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.streamer.parser.EpubParser
import org.readium.r2.streamer.parser.PubBox

fun Publication.Companion.parse(path: String, format: Format): PubBox? = parse(path, fileExtension = format.fileExtension)

fun Publication.Companion.parse(path: String, fileExtension: String): PubBox? =
        if (fileExtension == "epub") EpubParser().parse(path) else null

fun Metadata.getAuthorName(): String = authors.joinToString(", ")
