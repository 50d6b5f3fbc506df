/*
 * Declares the sync server's HTTP API for Retrofit and builds it. Every call takes its request
 * headers as a map, bodies are converted with Gson, and results arrive as RxJava 2 Observables or
 * a Completable. create reads the base URL from configs/config.properties in the app's assets each
 * time it is called.
 */
package org.readium.r2.testapp.utils.network

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.Properties
import org.readium.r2.testapp.model.Model
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The sync server's API for the reader's bookmarks, highlights and notes. */
interface ServiceBuilder {

    @POST("marks")
    fun submitReadiumMark(@Body markData: Model.MarkData, @HeaderMap headers: Map<String, String>): Observable<Model.MarkResponse>

    /**
     * Retrofit leaves out a null ebook_id, so the request then carries no ebook_id filter.
     */
    @GET("marks")
    fun getAllBookmarks(@Query("ebook_id") ebookId: String?, @HeaderMap headers: Map<String, String>): Observable<List<Model.MarkData>>

    /**
     * Retrofit rejects a null highlightId, since a path parameter cannot be null.
     */
    @DELETE("marks/{highlight_id}")
    fun deleteHighlight(@Path("highlight_id") highlightId: String?, @HeaderMap headers: Map<String, String>): Observable<Model.HighlightDeleteResponse>

    @POST("screenshot-events")
    fun submitScreenshotEvent(@Body data: Model.ScreenshotEventRequestData, @HeaderMap headers: Map<String, String>): Completable

    companion object {
        /** The API on the server named by syncServerUrl in configs/config.properties. */
        fun create(context: Context): ServiceBuilder {
            val config = Properties()
            context.assets.open("configs/config.properties").use { config.load(it) }
            return Retrofit.Builder()
                    .baseUrl(config.getProperty("syncServerUrl"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ServiceBuilder::class.java)
        }
    }
}
