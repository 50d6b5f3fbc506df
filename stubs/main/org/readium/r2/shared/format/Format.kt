// Stand-in for the Readium toolkit's Format and MediaType (not fetched here): only what this project calls.
package org.readium.r2.shared.format

class MediaType(val string: String) {
    companion object {
        val EPUB = MediaType("application/epub+zip")
    }
}

class Format(val name: String, val mediaType: MediaType, val fileExtension: String)
