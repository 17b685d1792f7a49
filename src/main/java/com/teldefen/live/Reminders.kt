package com.teldefen.live

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import kotlin.math.max

/**
 * Local reminders.
 *
 * The web app asks the shell to schedule one epoch-ms instant and cancel it by
 * id. Everything lifecycle-shaped lives here: alarm delivery, boot restore, the
 * rule for stale alarms, and what an opened reminder routes to.
 *
 * Entries live in prefs, keyed by id. A stale alarm is dropped, never
 * delivered late.
 */
object Reminders {

    const val CHANNEL = "reminders"
    const val ACTION_FIRE = "com.teldefen.live.REMINDER"

    /** Action of the intent a tapped reminder opens. */
    const val ACTION_OPEN = "com.teldefen.live.OPEN"
    const val EXTRA_ROUTE = "route"

    const val EXTRA_ID = "id"

    /** On restore, a reminder whose time passed at most this long ago still fires. */
    private const val BOOT_GRACE_MS = 15 * 60 * 1000L

    private const val PREFS = "reminders"
    private const val MIN = 60 * 1000L

    /** A reminder fired later than this after its time is dropped. */
    private const val STALE_MS = 120 * MIN

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Validate and parse a scheduler payload from JS. Returns null on anything
     * malformed.
     */
    fun parse(json: String): JSONObject? {
        val o = try { JSONObject(json) } catch (_: Exception) { return null }
        val id = o.optString("id").trim()
        val at = o.optLong("atMs", 0L)
        // The id must be non-empty after trimming and at most 300 characters long, and atMs must
        // be positive.
        if (id.isEmpty() || id.length > 300 || at <= 0) return null
        val route = o.optString("route")
        // A route that isn't a hash path of this app has no business in an intent.
        val safeRoute = if (route.startsWith("#/") && route.length < 600) route else "#/home"
        return JSONObject()
            .put("id", id)
            .put("title", o.optString("title").take(200))
            .put("body", o.optString("body").take(600))
            .put("atMs", at)
            .put("route", safeRoute)
    }

    /** Store (replacing any existing entry with the same id) and arm. */
    fun schedule(ctx: Context, r: JSONObject) {
        val id = r.getString("id")
        // Old alarms are cancelled first, so rescheduling an id replaces it, even when the new
        // time is already past.
        cancelAlarms(ctx, id)
        // A past time also removes the stored entry, so rescheduling into the past acts as a
        // cancel.
        if (r.getLong("atMs") <= System.currentTimeMillis()) {
            // Already in the past: nothing to deliver, so nothing is stored.
            prefs(ctx).edit().remove(id).apply()
            return
        }
        prefs(ctx).edit().putString(id, r.toString()).apply()
        setAlarms(ctx, id, r.getLong("atMs"))
    }

    fun cancel(ctx: Context, id: String) {
        cancelAlarms(ctx, id)
        prefs(ctx).edit().remove(id).apply()
    }

    /**
     * Re-arm everything stored. Future reminders get their alarms back, ones
     * within the boot grace fire now, older or unreadable ones are removed.
     */
    fun restoreAll(ctx: Context) {
        val now = System.currentTimeMillis()
        val p = prefs(ctx)
        for ((id, v) in p.all) {
            val r = try { JSONObject(v as String) } catch (_: Exception) {
                p.edit().remove(id).apply(); continue
            }
            val at = r.optLong("atMs", 0L)
            when {
                at > now -> setAlarms(ctx, id, at)
                // The grace is 15 minutes. A reminder due 10 minutes ago fires now, and one due 20
                // minutes ago is removed.
                now - at <= BOOT_GRACE_MS -> fire(ctx, id)
                else -> p.edit().remove(id).apply()
            }
        }
    }

    /** Show one reminder. Idempotent on the notification id, so a duplicate alarm
     *  replaces rather than stacks. */
    fun fire(ctx: Context, id: String) {
        val p = prefs(ctx)
        val r = try {
            JSONObject(p.getString(id, null) ?: return)
        } catch (_: Exception) { return }
        // The entry is consumed before it is shown.
        p.edit().remove(id).apply()
        cancelAlarms(ctx, id)
        // The stale limit is 120 minutes. A reminder that arrives 130 minutes late is consumed and
        // never shown.
        if (System.currentTimeMillis() - r.optLong("atMs") > STALE_MS) return
        post(ctx, id, r.optString("title"), r.optString("body"), r.optString("route", "#/home"))
    }

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ctx.getSystemService(NotificationManager::class.java).run {
            // The channel is created only once, so a channel that already exists keeps whatever
            // importance the user has set.
            if (getNotificationChannel(CHANNEL) == null) {
                NotificationChannel(CHANNEL, ctx.getString(R.string.channel_reminders),
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = ctx.getString(R.string.channel_reminders_desc)
                    createNotificationChannel(this)
                }
            }
        }
    }

    /**
     * "unknown" is reported only where a prompt remains possible (API 33+ and
     * never asked). Otherwise disabled notifications are reported as "denied".
     */
    fun state(ctx: Context, asked: Boolean): String {
        val enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A disabled channel is user denial in all but name.
                val ch = ctx.getSystemService(NotificationManager::class.java)
                    .getNotificationChannel(CHANNEL)
                // A channel that does not exist yet does not count as denied.
                if (ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE) {
                    return "denied"
                }
            }
            return "granted"
        }
        // Before API 33 there is no runtime prompt, so disabled notifications always count as
        // denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !asked) return "unknown"
        return "denied"
    }

    // ---- internals -----------------------------------------------------------

    private fun post(ctx: Context, id: String, title: String, body: String, route: String) {
        // From API 26, a notification posted to a channel that does not exist is not shown.
        ensureChannel(ctx)
        // Tap opens the reminder's route. One distinct URI per reminder keeps the
        // pending intents of different reminders from being treated as equal.
        val open = Intent(ctx, MainActivity::class.java)
            .setAction(ACTION_OPEN)
            .setData(Uri.parse("hpl-open://" + Uri.encode(id)))
            .putExtra(EXTRA_ROUTE, route)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 is shared by every reminder. The data URI alone keeps each reminder's tap
        // intent separate.
        val pi = PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(ctx.getColor(R.color.accent))
            .setContentTitle(title)
            .setContentText(body)
            // Long bodies are shown in full when expanded.
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(id.hashCode(), notification)
        } catch (_: SecurityException) {
            // Permission missing: drop the notification rather than crash.
        }
    }

    private fun alarmIntent(ctx: Context, id: String, kind: String): PendingIntent {
        val intent = Intent(ctx, ReminderReceiver::class.java)
            .setAction(ACTION_FIRE)
            // Distinct data defeats PendingIntent equality across the two alarms
            // of one id; the extra alone would not.
            .setData(Uri.parse("hpl-reminder://" + kind + "/" + Uri.encode(id)))
            .putExtra(EXTRA_ID, id)
        // Cancelling matches on action, component and data, so alarmIntent() rebuilds an equal
        // intent for cancelAlarms().
        return PendingIntent.getBroadcast(ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Below API 31 one exact idle-allowed alarm. From API 31 a window alarm
     * opening five minutes before the target (ten minutes long) plus an
     * idle-allowed fallback alarm at the target.
     */
    private fun setAlarms(ctx: Context, id: String, at: Long) {
        // Without an AlarmManager, the entry stays stored but no alarm is armed until
        // restoreAll().
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(ctx, id, "a"))
            return
        }
        // The window never starts in the past. At now+60 min the window runs from target−5 to
        // target+5 min. At now+3 min it runs from now to now+10 min.
        val windowStart = max(System.currentTimeMillis(), at - 5 * MIN)
        am.setWindow(AlarmManager.RTC_WAKEUP, windowStart, 10 * MIN, alarmIntent(ctx, id, "a"))
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(ctx, id, "b"))
    }

    private fun cancelAlarms(ctx: Context, id: String) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Both kinds are cancelled at every API level, because cancelling a kind that was never
        // set has no effect.
        for (kind in listOf("a", "b")) am.cancel(alarmIntent(ctx, id, kind))
    }
}
