// Stand-in for the Readium streamer's EPUB parser (not fetched here): reads an EPUB's container and
// package document for the metadata this project uses, and fails for a file that is not an EPUB.
package org.readium.r2.streamer.parser

import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.w3c.dom.Document

data class PubBox(val publication: Publication)

class EpubParser {

    /**
     * Throws for an unreadable or non-EPUB file, where Readium's parser returns null.
     */
    fun parse(fileAtPath: String): PubBox = ZipFile(fileAtPath).use { zip ->
        fun read(path: String): Document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(path) ?: throw IllegalArgumentException("$path missing")))

        val rootFile = read("META-INF/container.xml").getElementsByTagNameNS("*", "rootfile").item(0)
                .attributes.getNamedItem("full-path").nodeValue
        val opf = read(rootFile)
        fun dc(name: String) = opf.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", name)
                .let { nodes -> (0 until nodes.length).map { nodes.item(it).textContent.trim() } }
        PubBox(Publication(Metadata(dc("identifier").firstOrNull(), dc("title").firstOrNull() ?: "", dc("creator"))))
    }
}
