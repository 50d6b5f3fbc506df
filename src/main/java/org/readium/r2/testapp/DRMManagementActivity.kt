/*
 * An activity with no members or overrides of its own.
 */
package org.readium.r2.testapp

import androidx.appcompat.app.AppCompatActivity

class DRMManagementActivity : AppCompatActivity()
