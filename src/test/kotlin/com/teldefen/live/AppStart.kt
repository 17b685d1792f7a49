package com.teldefen.live

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, not a test: plays the launcher. The launcher intent (MAIN, LAUNCHER) is
 * resolved against the manifest and handed to Robolectric, which brings the activity up; then
 * it prints what the app shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        launch.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launch).setup().get()
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.web))
        println("activity:  ${info.name}")
        println("loaded:    ${web.lastLoadedUrl}")
        println("interface: window.${MainActivity.BRIDGE} -> ${web.getJavascriptInterface(MainActivity.BRIDGE)?.javaClass?.name}")
        println("label:     ${app.packageManager.getApplicationLabel(app.applicationInfo)}")
        println("version:   ${NativeBridge.versionOf(app)}")
    }
}
