/*
 * Helpers to find a free local port, test for a connected network and read a colour resource.
 */
package org.readium.r2.testapp.utils

import android.content.Context
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.ServerSocket

object AppUtils {

    /**
     * Returns the first port from `from` upward that a ServerSocket can bind; if none binds up to
     * 65535, first throws NoSuchElementException.
     */
    fun getAvailablePortNumber(from: Int): Int = (from..65535).first { port ->
        try {
            ServerSocket(port).close()
            true
        } catch (e: IOException) {
            false
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}

fun color(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
