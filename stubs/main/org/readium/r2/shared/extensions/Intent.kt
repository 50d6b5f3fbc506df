// Stand-in for the Readium toolkit's Intent extensions (not fetched here): hands a Publication to the reader.
package org.readium.r2.shared.extensions

import android.content.Intent
import org.readium.r2.shared.publication.Publication

fun Intent.putPublication(publication: Publication): Intent = putExtra("publication", publication)

fun Intent.getPublication(): Publication = getSerializableExtra("publication") as Publication
