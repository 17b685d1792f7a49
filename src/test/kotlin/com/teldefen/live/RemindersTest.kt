/*
 * Drives reminders through the page's bridge and checks three places: the entries in the
 * "reminders" preferences, the AlarmManager alarms and the posted notifications. Alarms are
 * delivered by sending their PendingIntents and idling the main looper. Time passing is faked by
 * rewriting a stored entry's atMs. The tests cover storing and arming, cancelling, permission
 * state, firing at most once, the reboot and opening a tapped reminder's route.
 */
package com.teldefen.live

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the alarms scheduled at that moment; counts are therefore
     * taken after every step.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val stored get() = app.getSharedPreferences("reminders", Context.MODE_PRIVATE)
    private lateinit var act: MainActivity
    private val min = 60_000L

    @Before
    fun start() {
        act = launch().get()
    }

    /**
     * atMs is inMin minutes from now, so a negative inMin gives a time already past.
     */
    private fun notify(id: String, inMin: Long, route: String = "#/game/7") = act.bridge.notify(
        JSONObject().put("id", id).put("title", "Game $id").put("body", "Starts soon")
            .put("atMs", System.currentTimeMillis() + inMin * min).put("route", route).toString())

    /** Moves a stored reminder's time, as the clock passing would (System.currentTimeMillis is the JVM's). */
    private fun dueMinAgo(id: String, ago: Long) = stored.edit().putString(id, JSONObject(stored.getString(id, null)!!)
        .put("atMs", System.currentTimeMillis() - ago * min).toString()).commit()

    /** Delivers every armed alarm as Android does, by its broadcast to ReminderReceiver. */
    private fun ringAll() {
        // operation is each alarm's PendingIntent; send() broadcasts it, and idle() lets
        // ReminderReceiver run.
        alarms.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notifyStoresAndArmsAFutureReminder() {
        val at = System.currentTimeMillis() + 60 * min
        // A javascript: route is not stored as given; #/home takes its place.
        notify("r1", 60, route = "javascript:x")
        assertEquals("#/home", JSONObject(stored.getString("r1", null)!!).getString("route"))
        // Each reminder gets two alarms: one windowed alarm 5 minutes early with a 10-minute
        // window, and one exact allow-while-idle alarm at the due time. For a reminder 60 minutes
        // out, that is 55 minutes and 60 minutes.
        assertEquals(2, alarms.size)
        assertTrue(alarms.any { it.triggerAtMs == at - 5 * min && it.windowLengthMs == 10 * min })
        assertTrue(alarms.any { it.triggerAtMs == at && it.isAllowWhileIdle })
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(act).lastRequestedPermission.requestedPermissions)

        // Notifying the same id with a past time removes the entry and both its alarms instead of
        // arming anything.
        notify("r1", -1)
        assertFalse(stored.contains("r1"))
        assertEquals(0, alarms.size)
        // A blank id, atMs 0 and text that isn't JSON each store and arm nothing.
        for (bad in listOf("""{"id":" ","atMs":99999999999999}""", """{"id":"x","atMs":0}""", "nope")) act.bridge.notify(bad)
        assertTrue(stored.all.isEmpty())
        assertEquals(0, alarms.size)
    }

    @Test
    fun cancelNotifyRemovesTheEntryAndBothAlarms() {
        notify("r1", 60)
        act.bridge.cancelNotify("r1")
        assertFalse(stored.contains("r1"))
        assertEquals(0, alarms.size)
    }

    @Test
    fun notifyStateFollowsTheSettings() {
        // With notifications on the state is granted; with them off it is unknown until a request
        // has been made.
        assertEquals("granted", act.bridge.notifyState())
        notifications.setNotificationsEnabled(false)
        assertEquals("unknown", act.bridge.notifyState())
        notify("r1", 60)
        // notify asks for the permission and records that it asked, so a fresh activity now
        // reports denied.
        assertEquals("denied", launch().get().bridge.notifyState())
        notifications.setNotificationsEnabled(true)
        // A channel with IMPORTANCE_NONE counts as denied even while app notifications are
        // enabled.
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(Reminders.CHANNEL, "off", NotificationManager.IMPORTANCE_NONE))
        assertEquals("denied", act.bridge.notifyState())
    }

    @Test
    fun anAlarmPostsTheReminderOnceAndNeverLate() {
        notify("r1", 60)
        ringAll()
        val n = notifications.allNotifications.single()
        assertEquals("Game r1", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Starts soon", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Reminders.CHANNEL, n.channelId)
        // Ringing a second time posts nothing more.
        ringAll()
        assertEquals(1, notifications.allNotifications.size)

        notify("late", 60)
        // The entry is now 121 minutes overdue: its alarm fires, but nothing is posted and the
        // entry is dropped.
        dueMinAgo("late", 121)
        ringAll()
        assertEquals(1, notifications.allNotifications.size)
        assertFalse(stored.contains("late"))
    }

    @Test
    fun bootArmsFutureRemindersFiresRecentOnesAndDropsOld() {
        for (id in listOf("future", "recent", "old")) notify(id, 40)
        // Cancelling every alarm while the stored entries stay plays the role of the reboot.
        alarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) } // the reboot
        // An entry 14 minutes overdue is still posted at boot, but one 16 minutes overdue is
        // dropped, so the cutoff lies between the two.
        dueMinAgo("recent", 14)
        dueMinAgo("old", 16)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Game recent", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(setOf("future"), stored.all.keys)
        // Only "future" is armed again, with its two alarms.
        assertEquals(2, alarms.size)
    }

    @Test
    fun aTappedReminderOpensItsRoute() {
        notify("r1", 1)
        ringAll()
        // savedIntent is the Intent inside the notification's content PendingIntent.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        // A cold start loads START plus the route; a running activity instead gets location.hash
        // set through onNewIntent.
        val cold = launch(tap).get()
        assertEquals(MainActivity.START + "#/game/7", shadowOf(cold.web).lastLoadedUrl)
        val running = launch()
        running.newIntent(tap)
        assertEquals("location.hash = " + JSONObject.quote("#/game/7"), shadowOf(running.get().web).lastEvaluatedJavascript)
    }
}
