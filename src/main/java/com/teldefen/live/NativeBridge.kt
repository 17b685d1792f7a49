/*
 * Exposes a set of methods to a WebView's JavaScript so the web app can reach the phone:
 * clipboard, links and the dialer, calendar inserts, sharing, reminders, web-bundle updates and
 * Google sign-in. JavaScript calls these methods on a background thread, not the UI thread. So
 * each call that launches an Intent goes through start, which switches to the UI thread and shows
 * a toast when no app can handle the Intent. Reminder and web-bundle calls hand off to Reminders
 * and the owning MainActivity, which keep the state behind them.
 */
package com.teldefen.live

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File

class NativeBridge(private val act: MainActivity) {

    @JavascriptInterface
    fun copy(text: String) {
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label only describes the clip, and any previous clipboard content is replaced.
        cm.setPrimaryClip(ClipData.newPlainText("Blue River", text))
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        val u = Uri.parse(url)
        when (u.scheme?.lowercase()) {
            "https", "http" -> start(Intent(Intent.ACTION_VIEW, u))
            "tel" -> start(Intent(Intent.ACTION_DIAL, u))
            // Any other scheme is refused.
        }
    }

    @JavascriptInterface
    fun addCalendar(json: String) {
        // Malformed JSON is dropped without any feedback to JavaScript.
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        val start = o.optLong("startMs", 0L)
        // A missing or non-positive startMs leaves nothing to insert.
        if (start <= 0) return
        // The end defaults to the start, and an end before the start is clamped: with startMs 5000
        // and endMs 3000, the event runs from 5000 to 5000.
        val end = o.optLong("endMs", start).let { if (it < start) start else it }
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
            .putExtra(CalendarContract.Events.TITLE, o.optString("title"))
            .putExtra(CalendarContract.Events.EVENT_LOCATION, o.optString("location"))
            .putExtra(CalendarContract.Events.DESCRIPTION, o.optString("notes"))
            .putExtra(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Ho_Chi_Minh")
        start(intent)
    }

    @JavascriptInterface
    fun share(text: String) {
        // iCalendar goes out as a file, not text.
        if (text.startsWith("BEGIN:VCALENDAR")) {
            // Writing the file and building the URI happen on the UI thread. The text branch below
            // needs no such switch, because start switches threads itself.
            act.runOnUiThread { shareIcs(text) }
            return
        }
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        start(Intent.createChooser(intent, null))
    }

    // ---- Reminders (schedule + cancel) --------------------------------------

    @JavascriptInterface
    fun notify(json: String) {
        val r = Reminders.parse(json) ?: return
        // Reminders.parse returns null on a bad payload, so nothing is scheduled and no permission
        // prompt appears.
        Reminders.schedule(act, r)
        // Scheduling does not depend on the permission; ask for it here.
        act.ensureNotifyPermission()
    }

    @JavascriptInterface
    fun cancelNotify(id: String) {
        // An empty id is ignored instead of reaching Reminders.cancel.
        if (id.isNotEmpty()) Reminders.cancel(act, id)
    }

    @JavascriptInterface
    fun notifyState(): String = Reminders.state(act, act.notifyAsked())

    // ---- Identity / features used by the web app ----------------------------

    @JavascriptInterface
    fun platform(): String = "android"

    @JavascriptInterface
    fun appVersion(): String = versionOf(act)

    // ---- Web-bundle updates ---------------------------------------------------

    @JavascriptInterface
    fun webInfo(): String = act.webInfo()

    @JavascriptInterface
    fun webOk() = act.webOk()

    @JavascriptInterface
    fun applyWeb() = act.applyWeb()

    @JavascriptInterface
    fun checkWeb() = act.checkWebNow()

    // ---- Native Google sign-in ------------------------------------------------
    // The iOS client id is accepted for symmetry and ignored on Android.

    @JavascriptInterface
    fun googleSignIn(webClientId: String, iosClientId: String) {
        GoogleAuth.signIn(act, webClientId)
    }

    private fun shareIcs(ics: String) {
        val dir = File(act.cacheDir, "ics").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() } // stale shares shouldn't pile up
        val file = File(dir, "hanoi-poker-${System.currentTimeMillis()}.ics")
        file.writeText(ics)
        // The authority must match a FileProvider configured for the cache "ics" directory, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(act, act.packageName + ".files", file)

        // Chooser over a VIEW intent, with a SEND intent offered as an extra target.
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "text/calendar").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Both intents carry the read grant, so whichever app the user picks can open the cached
        // file through the content URI.
        val send = Intent(Intent.ACTION_SEND).setType("text/calendar")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(view, null)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(send))
        start(chooser)
    }

    private fun start(intent: Intent) {
        act.runOnUiThread {
            try { act.startActivity(intent) }
            catch (_: ActivityNotFoundException) {
                Toast.makeText(act, R.string.no_app, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        fun versionOf(ctx: Context): String {
            return try {
                // A null versionName or a failed lookup both yield an empty string.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
            } catch (_: Exception) { "" }
        }
    }
}
