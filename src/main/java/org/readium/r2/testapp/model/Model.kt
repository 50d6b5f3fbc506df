/*
 * Holds Gson-mapped data classes in which each @SerializedName key binds a Kotlin property to its
 * snake_case JSON field, so a property can be renamed without changing the JSON format.
 */
package org.readium.r2.testapp.model

import com.google.gson.annotations.SerializedName

object Model {

    /**
     * Every field is a nullable var that defaults to null, so an instance can be built with no
     * arguments and filled in later; color is an Int, while resource_index and local_id are Longs.
     */
    data class MarkData(
        @SerializedName("annotation") var annotationStr: String? = null,
        @SerializedName("annotation_mark_style") var annotationMarkStyle: String? = null,
        @SerializedName("color") var color: Int? = null,
        @SerializedName("created_at") var createdAt: String? = null,
        @SerializedName("ebook_id") var ebookId: String? = null,
        @SerializedName("highlight_id") var highlightId: String? = null,
        @SerializedName("location") var location: String? = null,
        @SerializedName("location_text") var locationText: String? = null,
        @SerializedName("publication_id") var publicationId: String? = null,
        @SerializedName("resource_href") var resourceHref: String? = null,
        @SerializedName("resource_index") var resourceIndex: Long? = null,
        @SerializedName("resource_title") var resourceTitle: String? = null,
        @SerializedName("resource_type") var resourceType: String? = null,
        @SerializedName("style") var style: String? = null,
        @SerializedName("type") var type: String? = null,
        @SerializedName("local_id") var localId: Long? = null
    )

    /**
     * Here status is read as a String.
     */
    data class MarkResponse(
        @SerializedName("status") val status: String?,
    )

    /**
     * Here status is a nullable Boolean, unlike the String in MarkResponse.
     */
    data class HighlightDeleteResponse(
        @SerializedName("status") val status: Boolean?,
    )

    /**
     * Pairs an ebook id with a page number; both may be null.
     */
    data class ScreenshotEventRequestData(
        @SerializedName("ebook_id") val ebookId: String?,
        @SerializedName("page_number") val pageNumber: Int?,
    )
}
