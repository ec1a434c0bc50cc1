/*
 * Stores, reads and removes the session token under one key in the private "medicinali"
 * preferences; save and clear use commit, so the change is written before they return.
 */
package it.synoren.medicinali

import android.content.Context

/** Persistenza del token di sessione. */
object Session {
    private const val PREFS = "medicinali"
    private const val TOKEN = "token"

    fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null)

    fun save(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).commit()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(TOKEN).commit()
    }
}
