/*
 * Tests the downloaded web-bundle path against a local HTTP server whose manifest reply each test
 * sets through answer. Setup marks the app debuggable, points HotWeb.debugManifest at the server
 * and runs one forced check, so the launch's own foreground check waits. The tests cover each
 * check outcome, serving a laid-out version on launch or after applyWeb, falling back to the
 * assets after launches without webOk, and refusing paths that leave the version folder.
 */
package com.teldefen.live

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebUpdateTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The static host's answer to the manifest: status and body. */
    @Volatile private var answer: () -> Pair<Int, String> = { 404 to "" }

    @Before
    fun host() {
        // Every request gets the status and body from answer(), whatever its path.
        server.createContext("/") { ex ->
            val (status, body) = answer()
            val bytes = body.toByteArray()
            // For HttpServer, -1 means the response has no body; otherwise the exact length is
            // declared.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        HotWeb.debugManifest = "http://127.0.0.1:${server.address.port}/app/web.json"
        // One check now, so the launch's own foreground check (at most one per half hour) waits.
        val done = CountDownLatch(1)
        HotWeb.check(app, "test", force = true) { _, _ -> done.countDown() }
        // Waits up to 10 seconds for the callback, so this check has finished before any test
        // launches the activity.
        done.await(10, TimeUnit.SECONDS)
    }

    @After
    fun stop() {
        HotWeb.debugManifest = null
        server.stop(0)
    }

    private fun check(act: MainActivity): JSONObject {
        // The bridge's check is forced, so an event arrives for every outcome; awaitMain runs it
        // once the background thread posts it.
        act.bridge.checkWeb()
        awaitMain()
        return act.lastEvent().also { assertEquals("web", it.first) }.second
    }

    private fun manifest(w: Int) = """{"w":$w,"minNative":1,"sha256":"${"ab".repeat(32)}","file":"web/w$w.json","sig":"MEUCIQ=="}"""

    /** Lays a version out the way fetch() leaves it. */
    private fun layOut(w: Int) {
        // HotWeb.dir(app, w) is the version's folder, and the hotweb preferences record w as the
        // ready version, with min 1.
        File(HotWeb.dir(app, w), "index.html").apply { parentFile!!.mkdirs() }.writeText("version $w")
        app.getSharedPreferences("hotweb", Context.MODE_PRIVATE).edit().putInt("w", w).putLong("min", 1).commit()
    }

    @Test
    fun checkWebReportsEachOutcome() {
        val act = launch().get()
        // A 404 gives none, and so does the body that isn't JSON below.
        assertEquals("none", check(act).getString("state"))
        answer = { 200 to "<html>not json</html>" }
        assertEquals("none", check(act).getString("state"))
        answer = { 200 to manifest(1) }
        // Version 1 gives none; the next test shows webInfo's w is 1 for the built-in copy.
        assertEquals("none", check(act).getString("state"))
        answer = { 200 to manifest(5) }
        // The file request also receives the manifest body, and the check reports fail, leaving no
        // folder for version 5 and no ready version.
        assertEquals("fail", check(act).getString("state"))
        assertFalse(HotWeb.dir(app, 5).exists())
        assertEquals(0, JSONObject(act.bridge.webInfo()).getInt("ready"))

        val release = CountDownLatch(1)
        // The server blocks until release, keeping the first check running, so the second one
        // reports busy.
        answer = { release.await(10, TimeUnit.SECONDS); 404 to "" }
        act.bridge.checkWeb()
        act.bridge.checkWeb()
        assertEquals("busy", act.lastEvent().second.getString("state"))
        release.countDown()
        awaitMain()
        assertEquals("none", act.lastEvent().second.getString("state"))
    }

    @Test
    fun aLaidOutVersionIsServedOnTheNextLaunchOrWhenApplied() {
        layOut(2)
        val next = launch().get()
        assertEquals("version 2", next.intercept(MainActivity.START))
        assertEquals(2, JSONObject(next.bridge.webInfo()).getInt("w"))

        // With the hotweb preferences cleared, the launch uses the built-in copy (w 1). Version 3,
        // laid out afterwards, is ready but not served until applyWeb recreates the activity.
        app.getSharedPreferences("hotweb", Context.MODE_PRIVATE).edit().clear().commit()
        val running = launch()
        layOut(3)
        val info = JSONObject(running.get().bridge.webInfo())
        assertEquals(1, info.getInt("w"))
        assertEquals(3, info.getInt("ready"))
        running.get().bridge.applyWeb()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("version 3", running.get().intercept(MainActivity.START))
    }

    @Test
    fun twoLaunchesWithoutWebOkFallBackToTheBuiltInCopy() {
        layOut(2)
        // webOk is called only on this first launch. Version 2 is still served on the third
        // launch, but by the fifth the built-in copy is served and bad is 2.
        launch().get().bridge.webOk()
        launch()
        assertEquals("version 2", launch().get().intercept(MainActivity.START))
        launch()
        val third = launch().get()
        assertEquals(app.assets.open("www/index.html").bufferedReader().readText(), third.intercept(MainActivity.START))
        assertEquals(2, app.getSharedPreferences("hotweb", Context.MODE_PRIVATE).getInt("bad", 0))
    }

    @Test
    fun serveRefusesPathsOutsideTheVersion() {
        layOut(2)
        File(HotWeb.dir(app, 23), "x.html").apply { parentFile!!.mkdirs() }.writeText("other")
        File(HotWeb.dir(app, 2).parentFile, "secret.html").writeText("secret")
        val act = launch().get()
        // Paths that use ../ to reach a sibling version or the parent folder get null, so only
        // files inside the active version are served.
        assertNull(act.intercept("https://appassets.androidplatform.net/www/../w23/x.html"))
        assertNull(act.intercept("https://appassets.androidplatform.net/www/../secret.html"))
    }
}
