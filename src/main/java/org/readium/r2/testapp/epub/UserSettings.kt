/*
 * Holds the reader's appearance and font choice, both read once from the preferences at
 * construction, and builds the settings popup whose spinner lists the font_family strings.
 * Choosing a font sets fontFamily's index and saves the position under fontFamily, so the next
 * UserSettings built on the same preferences starts on it. appearance is only read here, never
 * written.
 */
package org.readium.r2.testapp.epub

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.Spinner
import org.readium.r2.shared.Enumerable
import org.readium.r2.testapp.R

/** The reader's settings, kept in the "org.readium.r2.settings" preferences. */
class UserSettings(private val preferences: SharedPreferences, private val context: Context) {

    /** 1 for day, 2 for night. */
    val appearance = preferences.getInt(APPEARANCE_REF, 1)
    /**
     * Without a saved value, index 0 is used, which is the first font_family entry.
     */
    val fontFamily = Enumerable(preferences.getInt(FONT_FAMILY_REF, 0))

    fun userSettingsPopUp(): PopupWindow {
        val layout = LayoutInflater.from(context).inflate(R.layout.popup_window_user_settings, null)
        val fonts = context.resources.getStringArray(R.array.font_family)
        val fontSpinner = layout.findViewById<Spinner>(R.id.spinner_action_settings_font_family)
        fontSpinner.adapter = FontFamilyAdapter(this, fontFamily, fonts, context,
                R.layout.item_spinner_font, fonts)
        fontSpinner.setSelection(fontFamily.index)
        fontSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                fontFamily.index = position
                // apply() writes in the background, but the in-memory preferences show the new
                // value at once.
                preferences.edit().putInt(FONT_FAMILY_REF, position).apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        return PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    }

    companion object {
        const val APPEARANCE_REF = "appearance"
        const val FONT_FAMILY_REF = "fontFamily"
    }
}
