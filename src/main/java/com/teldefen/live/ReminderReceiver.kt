package com.teldefen.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Delivers a reminder's alarm, and arms every stored reminder again after a reboot. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Reminders.ACTION_FIRE -> intent.getStringExtra(Reminders.EXTRA_ID)?.let { Reminders.fire(ctx, it) }
            Intent.ACTION_BOOT_COMPLETED -> Reminders.restoreAll(ctx)
        }
    }
}
