package com.teldefen.live

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Brings MainActivity up as Android does for the given intent (the launcher's by default). */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
    // Each test gets a new data folder; FileProvider would keep the previous test's cache root.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.web: WebView get() = findViewById(R.id.web)

/** The very object MainActivity registered on its WebView, as the page sees it. */
val MainActivity.bridge: NativeBridge get() = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE) as NativeBridge

/** The last event handed to the page, as (name, data). */
fun MainActivity.lastEvent(): Pair<String, JSONObject> {
    val js = shadowOf(web).lastEvaluatedJavascript ?: throw AssertionError("no event reached the page")
    val m = Regex("""window\.onNative\("(\w+)", (.*)\)$""").find(js) ?: throw AssertionError("not an event: $js")
    return m.groupValues[1] to JSONObject(m.groupValues[2])
}

/** Waits for work that a background thread posts to the main thread, and runs it. */
fun awaitMain() {
    val main = shadowOf(Looper.getMainLooper())
    repeat(1000) {
        if (!main.isIdle) { main.idle(); return }
        Thread.sleep(10)
    }
    fail("nothing reached the main thread")
}

/** What the WebView gets for a request of this URL. */
fun MainActivity.intercept(url: String): String? =
    shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })?.data?.bufferedReader()?.readText()
