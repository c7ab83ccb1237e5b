/*
 * Keeps a usage counter and a shown flag in a private SharedPreferences file, so a rate dialog is
 * offered only after enough counted uses and only until it is marked as shown.
 */
package lorvatro.ua.angle.setup

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

const val NAME = "app_pref"


const val USAGE_COUNT_KEY = "usage_count"
const val USAGE_COUNT_THRESHOLD = 20
const val RATE_US_SHOWED_KEY = "rate_us_showed"

class Preferences(context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * For example, a stored count of 19 gives false and 20 gives true, unless the shown flag is
     * already set.
     */
    fun shouldShowRateDialog(): Boolean =
        !pref.getBoolean(RATE_US_SHOWED_KEY, false) &&
            pref.getInt(USAGE_COUNT_KEY, 0) >= USAGE_COUNT_THRESHOLD

    fun incrementUsageCount() {
        pref.edit {
            // Reads the stored count before this edit is applied, so a missing key starts the
            // count at 1.
            val count = pref.getInt(USAGE_COUNT_KEY, 0) + 1
            putInt(USAGE_COUNT_KEY, count)
        }
    }

    fun showedRateDialog() {
        pref.edit {
            putBoolean(RATE_US_SHOWED_KEY, true)
        }
    }
}
