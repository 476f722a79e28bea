/*
 * Keeps one boolean under key "a1" in a private preferences file. setFlag(false) removes the key
 * instead of writing false, and apply() saves asynchronously.
 */
package app.engagement

import android.content.Context
import android.content.SharedPreferences

class PrefStore(context: Context) {

    val prefs: SharedPreferences =
        context.getSharedPreferences("nmfcm", Context.MODE_PRIVATE)

    fun setFlag(flag: Boolean) {
        val editor = prefs.edit()
        when (flag) {
            true -> editor.putBoolean("a1", flag)
            else -> editor.remove("a1")
        }
        editor.apply()
    }
}
