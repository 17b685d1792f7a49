/*
 * Exercises the shell through the same bridge object the page uses: asset loading and
 * interception, the clipboard, opening links, calendar inserts, sharing text or an iCalendar file,
 * version reporting and photo picking. Started activities are taken from the shadow's queue one at
 * a time, so each call is followed by started() to consume its intent or to show that none was
 * sent. checkActivities(true) makes starting an unresolved intent fail, which drives the no-app
 * toast paths.
 */
package com.teldefen.live

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.MediaStore
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    private lateinit var act: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        act = launch().get()
    }

    /**
     * Takes the next started intent off the queue, or null when none is queued.
     */
    private fun started(): Intent? = shadowOf(act).nextStartedActivity

    @Test
    fun startLoadsTheWebAppFromTheAssets() {
        assertEquals("https://appassets.androidplatform.net/www/index.html", shadowOf(act.web).lastLoadedUrl)
        assertTrue(shadowOf(act.web).getJavascriptInterface("Android") is NativeBridge)
        // No downloaded version exists in a fresh test, so START comes from the APK assets.
        val page = act.intercept(MainActivity.START)
        assertEquals(app.assets.open("www/index.html").bufferedReader().readText(), page)
        // Both a path outside www/ and another host get null and are left to the WebView.
        assertNull(act.intercept("https://appassets.androidplatform.net/other/index.html"))
        assertNull(act.intercept("https://elsewhere.example/www/index.html"))
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        act.bridge.copy("table 7")
        val cm = app.getSystemService(ClipboardManager::class.java)
        assertEquals("table 7", cm.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun openUrlOpensWebAndPhoneLinksOnly() {
        // The scheme matches regardless of case: HTTPS opens with ACTION_VIEW, and the URL is kept
        // exactly as given.
        act.bridge.openUrl("HTTPS://example.com/a")
        started()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("HTTPS://example.com/a", it.dataString) }
        // tel: becomes ACTION_DIAL, which only opens the dialer.
        act.bridge.openUrl("tel:+84123")
        started()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+84123", it.dataString) }
        // javascript: and a string with no scheme start nothing.
        for (url in listOf("javascript:alert(1)", "example.com")) {
            act.bridge.openUrl(url)
            assertNull(url, started())
        }
        // With unresolved intents failing, openUrl shows the no_app toast instead.
        shadowOf(app).checkActivities(true)
        act.bridge.openUrl("https://example.com")
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addCalendarInsertsAnEvent() {
        // endMs 3000 is before startMs 5000, so the end is raised to the start, as the end time of
        // 5000 below shows.
        act.bridge.addCalendar("""{"startMs":5000,"endMs":3000,"title":"Final","location":"Hanoi","notes":"Bring chips"}""")
        val i = started()!!
        assertEquals(Intent.ACTION_INSERT, i.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, i.data)
        assertEquals(5000L, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(5000L, i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Final", i.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Hanoi", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        assertEquals("Bring chips", i.getStringExtra(CalendarContract.Events.DESCRIPTION))
        // The expected time zone is fixed and not taken from the input.
        assertEquals("Asia/Ho_Chi_Minh", i.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE))
        act.bridge.addCalendar("""{"startMs":5000,"endMs":9000}""")
        assertEquals(9000L, started()!!.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        // Text that isn't JSON and a zero startMs start nothing.
        for (bad in listOf("not json", """{"startMs":0}""")) {
            act.bridge.addCalendar(bad)
            assertNull(bad, started())
        }
    }

    @Test
    fun shareSendsTextOrACalendarFile() {
        // Plain text is sent as ACTION_SEND inside a chooser.
        act.bridge.share("Join my table")
        val text = started()!!
        assertEquals(Intent.ACTION_CHOOSER, text.action)
        val send = text.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Join my table", send.getStringExtra(Intent.EXTRA_TEXT))

        // Calendar text goes out instead as a text/calendar file, through a chooser that wraps
        // ACTION_VIEW.
        val ics = "BEGIN:VCALENDAR\nEND:VCALENDAR\n"
        act.bridge.share(ics)
        // The first share's intent is discarded. The sleep gives the second file a different name,
        // and only one file is left in ics/ afterwards.
        started()
        Thread.sleep(5)
        act.bridge.share(ics)
        val view = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/calendar", view.type)
        // The content Uri comes from the package's FileProvider and names the file kept in
        // cacheDir/ics.
        assertTrue(view.dataString!!.startsWith("content://com.teldefen.live.files/"))
        val files = File(act.cacheDir, "ics").listFiles()!!
        assertEquals(1, files.size)
        assertEquals(ics, files[0].readText())
        assertEquals(view.data!!.lastPathSegment, files[0].name)
    }

    @Test
    fun identifiesThePlatformAndVersion() {
        assertEquals("android", act.bridge.platform())
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, act.bridge.appVersion())
    }

    /**
     * These record the last value the page's callback received and how many times it was answered.
     */
    private var picked: Array<Uri>? = null
    private var answered = 0

    /**
     * null cancels the dialog; 0 chooses the camera item and 1 the album item.
     */
    private fun choosePhoto(choice: Int?) {
        val chooser = shadowOf(act.web).webChromeClient
        // true means the activity took the callback.
        assertTrue(chooser.onShowFileChooser(act.web, ValueCallback { picked = it; answered++ }, null))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(act.getString(R.string.photo_title), shadowOf(dialog).title)
        if (choice == null) dialog.cancel() else shadowOf(dialog).clickOnItem(choice)
    }

    @Test
    fun photoPickingHandsThePageAUriOrNull() {
        choosePhoto(0)
        val camera = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(out.toString().startsWith("content://com.teldefen.live.files/"))
        // An OK camera result with no data still hands back the EXTRA_OUTPUT Uri.
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(out), picked)

        choosePhoto(1)
        val album = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals("image/*", album.type)
        val photo = Uri.parse("content://media/external/images/media/12")
        shadowOf(act).receiveResult(album, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked)

        choosePhoto(1)
        // A cancelled album result answers null.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        // Dismissing the dialog also answers null.
        choosePhoto(null)
        assertNull(picked)

        // With no camera app, the pick ends at once with the toast and a null answer.
        shadowOf(app).checkActivities(true)
        choosePhoto(0)
        assertNull(picked)
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
        // Five choosers and five answers: each path answers its callback once.
        assertEquals(5, answered)
    }
}
