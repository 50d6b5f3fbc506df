/*
 * Tests the settings popup and the background on real reader screens opened with openReader. The
 * font list must show the font_family names and mark the saved font with the primary-dark
 * background and white text. It must also save a new choice and show it selected on reopening.
 * Night mode must give a black background, and day mode a white one.
 */
package org.readium.r2.testapp.epub

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.testapp.R
import org.readium.r2.testapp.ReaderConfig
import org.readium.r2.testapp.epubFile
import org.readium.r2.testapp.openReader
import org.readium.r2.testapp.utils.color
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserSettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun openFontList(reader: EpubActivity): Spinner {
        assertTrue(shadowOf(reader).clickMenuItem(R.id.settings))
        // Idling the main looper runs any posted work before the latest popup is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The popup's content view must itself be the font Spinner for this cast to hold.
        return shadowOf(app).latestPopupWindow.contentView as Spinner
    }

    /** The background and text colours of each font in the opened list. */
    private fun rendering(fonts: Spinner) = (0 until fonts.count).map { position ->
        val item = fonts.adapter.getDropDownView(position, null, fonts) as TextView
        (item.background as ColorDrawable).color to item.currentTextColor
    }

    @Test
    fun theFontListMarksTheSavedFontAndSavesANewChoice() {
        val path = epubFile().path
        val fonts = openFontList(openReader(path, "eb-1")!!.get())
        val selected = color(app, R.color.r2ColorPrimaryDark) to Color.WHITE
        val unselected = Color.WHITE to Color.BLACK
        assertEquals(app.resources.getStringArray(R.array.font_family).toList(), (0 until fonts.count).map { fonts.getItemAtPosition(it) })
        assertEquals(listOf(selected, unselected, unselected, unselected), rendering(fonts))

        fonts.setSelection(2)
        // Idling lets the selection listener run before the saved position is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, app.getSharedPreferences("org.readium.r2.settings", 0).getInt(UserSettings.FONT_FAMILY_REF, 0))

        // A new reader builds new UserSettings, which read the saved index 2.
        val reopened = openFontList(openReader(path, "eb-1")!!.get())
        assertEquals(2, reopened.selectedItemPosition)
        assertEquals(listOf(unselected, unselected, selected, unselected), rendering(reopened))
    }

    @Test
    fun nightModeDarkensTheReaderAndDayModeLightensIt() {
        // The reader paints black only for appearance 2, so this expects night mode to reach it as
        // that value and day mode as any other.
        fun background(night: Boolean) = (openReader(epubFile().path, "eb-1", ReaderConfig(isNightMode = night))!!.get()
                .window.decorView.background as ColorDrawable).color
        assertEquals(Color.BLACK, background(true))
        assertEquals(Color.WHITE, background(false))
    }
}
