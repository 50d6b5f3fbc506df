// Stand-in for the Readium toolkit's Publication and Locator (not fetched here): only what this project calls.
package org.readium.r2.shared.publication

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

data class Metadata(val identifier: String?, val title: String, val authors: List<String>) : Serializable

data class Publication(val metadata: Metadata) : Serializable {
    companion object
}

/**
 * Locator here has no fields and only groups Locations and Text, unlike Readium's Locator, which
 * carries href, type, title, locations and text.
 */
class Locator {

    data class Locations(val fragments: List<String> = emptyList(), val progression: Double? = null) {
        fun toJSON(): JSONObject = JSONObject().put("fragments", JSONArray(fragments)).putOpt("progression", progression)

        companion object {
            fun fromJSON(json: JSONObject?): Locations {
                val fragments = json?.optJSONArray("fragments") ?: JSONArray()
                return Locations((0 until fragments.length()).map { fragments.getString(it) },
                        json?.opt("progression") as? Double)
            }
        }
    }

    data class Text(val before: String? = null, val highlight: String? = null, val after: String? = null) {
        fun toJSON(): JSONObject = JSONObject().putOpt("before", before).putOpt("highlight", highlight).putOpt("after", after)

        companion object {
            fun fromJSON(json: JSONObject?) = Text(json?.optString("before", null), json?.optString("highlight", null),
                    json?.optString("after", null))
        }
    }
}
