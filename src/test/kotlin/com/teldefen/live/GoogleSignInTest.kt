/*
 * Checks sign-in with Google from the page's call to its reply. Each test sets the
 * ShadowCredentialManager system properties, launches MainActivity, calls the bridge's
 * googleSignIn, idles the main looper and reads the "google" event the page got. An account gives
 * ok with the email, the name and a non-empty ID token. With no account the error is NOACCOUNT,
 * and service problems map to NOGMS, CANCEL or FAIL.
 */
package com.teldefen.live

import android.content.Context
import android.credentials.GetCredentialException
import android.os.Looper
import com.teldefen.live.stubs.ShadowCredentialManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {

    /**
     * The properties are process-wide, so clearing them here keeps one test's account or error out
     * of the next.
     */
    @After
    fun signOut() {
        System.clearProperty(ShadowCredentialManager.ACCOUNT)
        System.clearProperty(ShadowCredentialManager.ERROR)
    }

    private fun signIn(webClientId: String = "web-client.apps.googleusercontent.com"): JSONObject {
        val act = launch().get()
        act.bridge.googleSignIn(webClientId, "ios-client")
        // Runs the work posted to the main thread, so the result event has reached the page before
        // lastEvent reads it.
        shadowOf(Looper.getMainLooper()).idle()
        return act.lastEvent().also { assertEquals("google", it.first) }.second
    }

    @Test
    fun anAccountSignsIn() {
        System.setProperty(ShadowCredentialManager.ACCOUNT, "lan@example.com|Lan Nguyen")
        val r = signIn()
        assertTrue(r.getBoolean("ok"))
        assertEquals("lan@example.com", r.getString("email"))
        assertEquals("Lan Nguyen", r.getString("name"))
        assertTrue(r.getString("idToken").isNotEmpty())
    }

    @Test
    fun noAccountGivesNoAccount() {
        val r = signIn()
        assertEquals(false, r.getBoolean("ok"))
        assertEquals("NOACCOUNT", r.getString("error"))
    }

    @Test
    fun aBlankClientIdFailsWithoutARequest() {
        System.setProperty(ShadowCredentialManager.ACCOUNT, "lan@example.com|Lan Nguyen")
        // The account is set, so FAIL here comes from the blank id alone.
        assertEquals("FAIL", signIn(" ").getString("error"))
    }

    @Test
    fun serviceErrorsMapToCodes() {
        // Without the credential service the reply is NOGMS; availability comes back before the
        // next two cases.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        assertEquals("NOGMS", signIn().getString("error"))
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, true)
        System.setProperty(ShadowCredentialManager.ERROR, GetCredentialException.TYPE_USER_CANCELED)
        assertEquals("CANCEL", signIn().getString("error"))
        System.setProperty(ShadowCredentialManager.ERROR, GetCredentialException.TYPE_UNKNOWN)
        assertEquals("FAIL", signIn().getString("error"))
    }
}
