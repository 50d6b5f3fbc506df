package org.readium.r2.testapp.epub

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import org.readium.r2.shared.Enumerable
import org.readium.r2.testapp.R
import org.readium.r2.testapp.utils.color

/*
FontFamilyAdapter is a dropdown-list adapter to choose font-family
that highlights the currently selected font index
and changes the background color & text color of its items
*/
class FontFamilyAdapter(
    private val settings: UserSettings, private val fontFamily: Enumerable,
    private val fonts: Array<String>, context: Context, resource: Int, objects: Array<String>
) : ArrayAdapter<String>(context, resource, objects) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Null instead of convertView, so every call builds a new row rather than reusing one.
        val v = super.getDropDownView(position, null, parent)
        // The index is read on every call, so the marked row follows the latest choice.
        if (position == fontFamily.index) {
            // set the background and text color for the selected item
            v.setBackgroundColor(color(context, R.color.r2ColorPrimaryDark))
            // The item layout must hold a TextView with id text1, or findViewById returns null and
            // this throws.
            v.findViewById<TextView>(android.R.id.text1).setTextColor(Color.WHITE)
        } else {
            // reset background and text color of the unselected items back to default
            v.setBackgroundColor(Color.WHITE)
            v.findViewById<TextView>(android.R.id.text1).setTextColor(Color.BLACK)
        }
        return v
    }
}
