/*
 * Holds a reader's session settings in a mutable data class that can be passed between Android
 * components in an Intent or Bundle.
 */
package org.readium.r2.testapp

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ReaderConfig(var userId: String? = null, var token: String? = null, var mobileNumber: String? = null,
                        var isUnicode: Boolean? = null, var enableScreenshot: Boolean? = null, var type: String? = "book",
                        var isNightMode: Boolean? = false, var email: String? = null, var ebookId: String? = null,
                        var deviceId: String? = null, var deviceModel: String? = null) :
        Parcelable
