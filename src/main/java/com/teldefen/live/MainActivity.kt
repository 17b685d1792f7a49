/*
 * Hosts the web app in one WebView and links it to native features. In onCreate, the client
 * answers requests for HOST under www/ from HotWeb first and the packaged assets second, and
 * leaves every other URL to the WebView. The page calls in through the NativeBridge object
 * registered under BRIDGE, and native code answers by evaluating window.onNative through jsEvent.
 * A photo pick for the page's file input runs through choosePhoto, the dialog, pick and
 * onActivityResult, and ends in givePhoto, which answers and then clears the pending filePick
 * callback.
 */
package com.teldefen.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * The WebView shell. The web app lives at [START]; every request under www/ is answered by
 * HotWeb (a downloaded version) or else by the APK's assets. The page reaches the app through
 * [NativeBridge], registered as window.[BRIDGE]; the app reaches the page through [jsEvent].
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var ua: String
    /**
     * Set by choosePhoto and cleared by givePhoto, so it is non-null only while a pick is waiting
     * for its answer.
     */
    private var filePick: ValueCallback<Array<Uri>>? = null
    /**
     * The camera writes here, and onActivityResult hands this stored Uri back for a camera result
     * instead of reading the result intent's data.
     */
    private var photoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Read once here and passed to every HotWeb.check call.
        ua = web.settings.userAgentString
        web.addJavascriptInterface(NativeBridge(this), BRIDGE)
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                val path = req.url.path?.removePrefix("/") ?: return null
                // Any other host, or a path outside www/, is left to the WebView's normal loading.
                if (req.url.host != HOST || !path.startsWith("www/")) return null
                // HotWeb.serve is asked first, and the same path is opened from the APK assets
                // only when it returns null; null from both means no intercepted response.
                return HotWeb.serve(this@MainActivity, path) ?: asset(path)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>,
                                           params: FileChooserParams?): Boolean = choosePhoto(cb)
        }
        // Runs before loadUrl, so the very first request already goes to the version HotWeb picks.
        HotWeb.activate(this)
        // A cold start from a tapped reminder appends its route, so START plus "#/game/7" is
        // loaded; any other intent loads START alone.
        web.loadUrl(START + (routeOf(intent) ?: ""))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground; unlike the forced check, it only tells the page
        // when a version is ready.
        checkWeb(force = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The page is already loaded, so only its hash changes; JSONObject.quote turns the route
        // into a JS string literal, so quotes in it can't break the script.
        routeOf(intent)?.let { web.evaluateJavascript("location.hash = ${JSONObject.quote(it)}", null) }
    }

    /** The hash route of a tapped reminder, or null. */
    private fun routeOf(i: Intent?): String? = i?.takeIf { it.action == Reminders.ACTION_OPEN }
        ?.getStringExtra(Reminders.EXTRA_ROUTE)?.takeIf { it.startsWith("#/") }

    /**
     * An asset that doesn't exist throws IOException, which yields null.
     */
    private fun asset(path: String): WebResourceResponse? = try {
        WebResourceResponse(HotWeb.mime(path), "utf-8", assets.open(path))
    } catch (_: IOException) { null }

    /** Hands an event to the page: window.onNative(name, data), on the main thread. */
    fun jsEvent(name: String, json: String) = runOnUiThread {
        // The window.onNative guard makes this a no-op until the page defines its handler; json is
        // inserted as it stands, so callers must pass valid JSON text.
        web.evaluateJavascript("window.onNative && window.onNative(${JSONObject.quote(name)}, $json)", null)
    }

    // ---- Web-bundle updates ----------------------------------------------------

    fun webInfo(): String = HotWeb.info(this)

    fun webOk() = HotWeb.ok(this)

    fun checkWebNow() = checkWeb(force = true)

    /** A forced check always tells the page; the foreground check only when a version is ready. */
    private fun checkWeb(force: Boolean) = HotWeb.check(this, ua, force) { state, w ->
        if (force || state == "ready") jsEvent("web", JSONObject().put("state", state).put("w", w).toString())
    }

    /** Comes up again, so HotWeb.activate() picks the downloaded version. */
    fun applyWeb() {
        // Does nothing when no downloaded version is waiting. recreate is posted to the UI thread
        // because calls from the JavaScript bridge arrive on another thread.
        if (HotWeb.hasReady(this)) runOnUiThread { recreate() }
    }

    // ---- Notification permission -------------------------------------------------

    fun ensureNotifyPermission() {
        // Below Android 13 no runtime permission exists, and a granted permission needs no
        // request; both cases return without recording anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // Recorded before the request, so notifyAsked reports true even if the dialog is dismissed
        // without an answer.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(ASKED, true).apply()
        // Posted to the main thread because the request opens system UI.
        runOnUiThread { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY) }
    }

    fun notifyAsked(): Boolean = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(ASKED, false)

    // ---- Photo picking for the page's file input ----------------------------------

    private fun choosePhoto(cb: ValueCallback<Array<Uri>>): Boolean {
        // A chooser that is still waiting gets null before it is replaced, so the page is never
        // left with an unanswered callback.
        filePick?.onReceiveValue(null)
        filePick = cb
        // Item 0 opens the camera and item 1 the gallery picker; cancelling the dialog answers
        // null.
        AlertDialog.Builder(this).setTitle(R.string.photo_title)
            .setItems(arrayOf(getString(R.string.photo_camera), getString(R.string.photo_album))) { _, which ->
                if (which == 0) takePhoto()
                else pick(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_ALBUM)
            }
            .setOnCancelListener { givePhoto(null) }
            .show()
        // Returning true tells the WebView that this activity will answer cb itself.
        return true
    }

    private fun takePhoto() {
        // The millisecond timestamp keeps the names of separate shots apart; photos/ under
        // cacheDir must be within the FileProvider's configured paths, or getUriForFile throws.
        val file = File(File(cacheDir, "photos").apply { mkdirs() }, "photo-${System.currentTimeMillis()}.jpg")
        // The authority must match the FileProvider declared for this package.
        photoUri = FileProvider.getUriForFile(this, "$packageName.files", file)
        // The grant flags let the camera app write to the content Uri and read it.
        pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION), REQ_CAMERA)
    }

    private fun pick(intent: Intent, req: Int) {
        try { startActivityForResult(intent, req) }
        catch (_: ActivityNotFoundException) {
            // When no app handles the intent, the page still gets null, so its file input isn't
            // left waiting.
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show()
            givePhoto(null)
        }
    }

    @Deprecated("Activity result of the photo pickers")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored, and filePick stays as it is.
        if (requestCode != REQ_CAMERA && requestCode != REQ_ALBUM) return
        // Any result other than OK gives null. A camera OK gives photoUri, and an album OK gives
        // the returned Uri, which can itself be null.
        givePhoto(if (resultCode != RESULT_OK) null else if (requestCode == REQ_CAMERA) photoUri else data?.data)
    }

    /** Null tells the page the pick was cancelled, so its file input works again. */
    private fun givePhoto(uri: Uri?) {
        filePick?.onReceiveValue(uri?.let { arrayOf(it) })
        // Cleared so that a later result can't answer the same callback a second time.
        filePick = null
    }

    companion object {
        /**
         * The page sees the bridge as window.Android.
         */
        const val BRIDGE = "Android"
        /**
         * Only requests for this host are intercepted; START uses it, so the page loads from an
         * https origin.
         */
        const val HOST = "appassets.androidplatform.net"
        const val START = "https://$HOST/www/index.html"
        private const val PREFS = "app"
        private const val ASKED = "notifyAsked"
        /**
         * Request codes for startActivityForResult and requestPermissions; they must stay distinct
         * so onActivityResult can tell the two pickers apart.
         */
        private const val REQ_CAMERA = 1
        private const val REQ_ALBUM = 2
        private const val REQ_NOTIFY = 3
    }
}
