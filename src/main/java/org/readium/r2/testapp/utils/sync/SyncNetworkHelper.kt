/*
 * Sends reading marks (bookmarks and highlights) and screenshot events to a remote service through
 * ServiceBuilder, and fetches stored bookmarks for an ebook. Each request gets headers built from
 * the held token, runs on the RxJava io scheduler, and delivers its outcome on the Android main
 * thread. Most methods report through a callback. Screenshot events are sent without reporting
 * back. Bookmarks and highlights are first turned into Model.MarkData by the private prepare
 * methods. These copy only the fields that are set, format the creation time with
 * DEFAULT_DATE_FORMAT and capitalize the type. When serviceBuilder is null, the safe-call chains
 * never subscribe, so nothing is sent and no callback runs.
 */
package org.readium.r2.testapp.utils.sync

import android.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import org.readium.r2.testapp.db.Bookmark
import org.readium.r2.testapp.db.Highlight
import org.readium.r2.testapp.model.Model
import org.readium.r2.testapp.utils.network.ServiceBuilder
import retrofit2.HttpException

/**
 * The token is read on every request and placed after the "Token " prefix in the Authorization
 * header.
 */
class SyncNetworkHelper (
        private var token: String?,
        serviceBuilder: ServiceBuilder
)
{
    /**
     * Kept nullable, and every request reaches it through safe calls. A null value silently skips
     * the request, including its callback.
     */
    private var serviceBuilder: ServiceBuilder? = serviceBuilder

    /**
     * Fire-and-forget. A successful response is ignored and a failure only prints its stack trace,
     * so callers learn nothing about the outcome.
     */
    fun submitScreenshotEvent(pageNumber: Int?, ebookId: String?, deviceModel: String?, deviceId: String?) {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Token " + token.toString()
        headers["platform"] = "Android"
        headers["Content-Type"] = "application/json"
        headers["Accept"] = "application/json"
        // Device headers are added only for non-null, non-empty values, so a blank model or id
        // leaves the header out entirely instead of sending an empty string.
        if (!deviceModel.isNullOrEmpty()) {
            headers["devicemodel"] = deviceModel
        }
        if (!deviceId.isNullOrEmpty()) {
            headers["deviceid"] = deviceId
        }
        val screenshotRequestData = Model.ScreenshotEventRequestData(ebookId, pageNumber)

        serviceBuilder?.submitScreenshotEvent(screenshotRequestData, headers)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                    {
                    },
                    {
                        it.printStackTrace()
                    }
                )
    }

    /**
     * Shared by the outgoing createdAt formatting and by convertStrDateToTimeStamp, so both
     * directions use one pattern. The trailing Z writes and expects a numeric zone offset such as
     * +0530.
     */
    val DEFAULT_DATE_FORMAT: String = "yyyy-MM-dd'T'HH:mm:ssZ"

    /**
     * Reports true when the delete call emits a value. On error, only an HTTP 204 counts as
     * success; every other failure reports false.
     */
    fun deleteHighlightBookmark(highlightID: String?, resultCallback: (isSuccess: Boolean) -> Unit) {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Token " + token.toString()
        headers["Platform"] = "Android"
        serviceBuilder?.deleteHighlight(highlightID, headers)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    resultCallback.invoke(true)
                },
                {
                    // A 204 reported as an HTTP error still means the delete succeeded
                    if (it is HttpException) {
                        // Both the exception's own code and the wrapped response's code are
                        // checked. Either one being 204 gives true. Any other HTTP status gives
                        // false.
                        if (it.code() != 204) {
                            if (it.response()?.code() == 204) {
                                resultCallback.invoke(true)
                            } else {
                                resultCallback.invoke(false)
                            }
                        } else {
                            resultCallback.invoke(true)
                        }
                    } else {
                        resultCallback.invoke(false)
                    }
                    // Printed for every error, including the 204 case that was just reported as
                    // success.
                    it.printStackTrace()
                }
            )
    }

    /**
     * Bookmarks go through the same submitReadiumMark call as highlights. Only the content of
     * MarkData tells them apart.
     */
    fun submitBookmark(bookmark: Bookmark, resultCallback: (isSuccess: Boolean) -> Unit) {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Token " + token.toString()
        headers["Platform"] = "Android"
        serviceBuilder?.submitReadiumMark(prepareBookmarkForRequest(bookmark), headers)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    Log.d("TAG","server sync send notes to server..... successs")
                    resultCallback.invoke(true)
                },
                {
                    resultCallback.invoke(false)
                    it.printStackTrace()
                    Log.d("TAG","server sync send notes to server.....error: ${it.message}")
                }
            )
    }

    /**
     * Fields that are null or empty are skipped and keep whatever MarkData holds by default.
     * resourceIndex is always copied. Locators are sent as JSON text.
     */
    private fun prepareBookmarkForRequest(bookmark: Bookmark): Model.MarkData {
        val markDataRequest = Model.MarkData()
        if (bookmark.id != null)
            markDataRequest.localId = bookmark.id
        if (!bookmark.publicationID.isNullOrEmpty())
            markDataRequest.publicationId = bookmark.publicationID
        markDataRequest.resourceIndex = bookmark.resourceIndex
        if (!bookmark.resourceHref.isNullOrEmpty())
            markDataRequest.resourceHref = bookmark.resourceHref
        if (!bookmark.resourceType.isNullOrEmpty())
            markDataRequest.resourceType = bookmark.resourceType
        if (!bookmark.resourceTitle.isNullOrEmpty())
            markDataRequest.resourceTitle = bookmark.resourceTitle
        if (bookmark.location != null)
            markDataRequest.location = bookmark.location.toJSON().toString()
        if (bookmark.locatorText != null)
            markDataRequest.locationText = bookmark.locatorText!!.toJSON().toString()

        // creationDate is read as epoch milliseconds. A new formatter is built per call, since
        // SimpleDateFormat keeps mutable state. It formats in the device's default time zone and
        // locale.
        val date = Date(bookmark.creationDate)
        val formatter = SimpleDateFormat(DEFAULT_DATE_FORMAT)
        val strDate: String = formatter.format(date)
        markDataRequest.createdAt = strDate
        if (!bookmark.type.isNullOrEmpty())
            // The non-empty check guarantees substring(0, 1) has a character to take. For example,
            // "bookmark" becomes "Bookmark" and "b" becomes "B". Upper-casing uses the default
            // locale.
            markDataRequest.type = bookmark.type?.substring(0, 1)?.toUpperCase() + bookmark.type?.substring(1)
        if (!bookmark.ebookID.isNullOrEmpty())
            markDataRequest.ebookId = bookmark.ebookID
        if (!bookmark.highlightID.isNullOrEmpty())
            markDataRequest.highlightId = bookmark.highlightID

        return markDataRequest
    }

    /**
     * Same flow as submitBookmark, but the payload is built from a Highlight.
     */
    fun submitNotesToServer(completeHighlight: Highlight, resultCallback: (isSuccess: Boolean) -> Unit) {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Token " + token.toString()
        headers["Platform"] = "Android"
        serviceBuilder?.submitReadiumMark(prepareHighlightForRequest(completeHighlight), headers)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    Log.d("TAG","server sync send notes to server..... successs")
                    resultCallback.invoke(true)
                },
                {
                    resultCallback.invoke(false)
                    it.printStackTrace()
                    Log.d("TAG","server sync send notes to server.....error: ${it.message}")
                }
            )
    }

    /**
     * Mirrors prepareBookmarkForRequest and adds style, color, annotation text and annotation mark
     * style. Unset fields are left at MarkData's defaults.
     */
    private fun prepareHighlightForRequest(highlight: Highlight): Model.MarkData {
        val markDataRequest = Model.MarkData()
        if (highlight.id != null)
            markDataRequest.localId = highlight.id
        if (!highlight.highlightID.isNullOrEmpty())
            markDataRequest.highlightId = highlight.highlightID
        if (!highlight.publicationID.isNullOrEmpty())
            markDataRequest.publicationId = highlight.publicationID
        if (!highlight.style.isNullOrEmpty())
            markDataRequest.style = highlight.style
        if (highlight.color != null)
            markDataRequest.color = highlight.color
        if (!highlight.annotation.isNullOrEmpty())
            markDataRequest.annotationStr = highlight.annotation
        if (!highlight.annotationMarkStyle.isNullOrEmpty())
            markDataRequest.annotationMarkStyle = highlight.annotationMarkStyle
        if (!highlight.highlightID.isNullOrEmpty())
            markDataRequest.highlightId = highlight.highlightID
        markDataRequest.resourceIndex = highlight.resourceIndex
        if (!highlight.resourceHref.isNullOrEmpty())
            markDataRequest.resourceHref = highlight.resourceHref
        if (!highlight.resourceType.isNullOrEmpty())
            markDataRequest.resourceType = highlight.resourceType
        if (!highlight.resourceTitle.isNullOrEmpty())
            markDataRequest.resourceTitle = highlight.resourceTitle
        if (highlight.location != null)
            markDataRequest.location = highlight.location.toJSON().toString()
        if (highlight.locatorText != null)
            markDataRequest.locationText = highlight.locatorText!!.toJSON().toString()

        val date = Date(highlight.creationDate)
        val formatter = SimpleDateFormat(DEFAULT_DATE_FORMAT)
        val strDate: String = formatter.format(date)
        markDataRequest.createdAt = strDate
        if (!highlight.type.isNullOrEmpty())
            // Same capitalization as for bookmarks: "highlight" becomes "Highlight".
            markDataRequest.type = highlight.type?.substring(0, 1)?.toUpperCase() + highlight.type?.substring(1)
        if (!highlight.ebookId.isNullOrEmpty())
            markDataRequest.ebookId = highlight.ebookId

        return markDataRequest
    }


    /**
     * A null or empty input returns the current time instead of failing. Any other text must match
     * DEFAULT_DATE_FORMAT, offset included, or parse throws ParseException to the caller. The
     * result is epoch milliseconds, the same unit the prepare methods read from creationDate.
     */
    @Throws(ParseException::class)
    fun convertStrDateToTimeStamp(input: String?): Long {
        if (input == null || input.isEmpty()) {
            return System.currentTimeMillis() // if date is not passed from server then we will set here currentDate
        }

        val date: Date = SimpleDateFormat(DEFAULT_DATE_FORMAT).parse(input)
        return date.time
    }

    /**
     * The callback runs only for a non-empty list. An empty result, a null result or a network
     * error never calls it, so callers waiting on it receive nothing in those cases.
     */
    fun fetchBookmarks(ebookId: String?, resultCallback: (dataList: List<Model.MarkData>) -> Unit) {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Token " + token.toString()
        // Only the Authorization header is sent here; unlike the submit calls, no Platform header
        // is added.
        serviceBuilder?.getAllBookmarks(ebookId, headers)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    Log.d("TAG","server sync all books from server..... successs")
                    if (!it.isNullOrEmpty())
                        resultCallback.invoke(it)
                },
                {
                    it.printStackTrace()
                    Log.d("TAG","server sync all books from server.....error: ${it.message}")
                }
            )
    }
}
