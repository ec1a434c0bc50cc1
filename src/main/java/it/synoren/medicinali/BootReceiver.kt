package it.synoren.medicinali

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Riarma gli allarmi delle soglie dopo il riavvio del telefono. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Thresholds.restore(context)
    }
}
