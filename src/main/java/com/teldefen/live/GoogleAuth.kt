/*
 * Runs a Google sign-in through Credential Manager and reports the outcome to the web layer as a
 * JSON string through act.jsEvent("google", ...). signIn builds a request with a single Sign in
 * with Google option for the given client ID, and the async callback either reads the ID token,
 * email and display name or maps the error to a short code. The error callback, an unusable
 * credential and an exception thrown while starting the request all report through fail, so each
 * of these ends in a "google" event.
 */
package com.teldefen.live

import android.os.CancellationSignal
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

/**
 * 原生 Google 登录（Credential Manager）。
 * Credential Manager 不可用时返回 NOGMS。
 *
 * 结果统一用 jsEvent("google", ...) 送回：
 *   成功时 ok / idToken / email / name，失败时 ok / error
 */
object GoogleAuth {

    private const val TAG = "HPLGoogle"

    /** @param webClientId  Google Cloud OAuth 2.0 Web client ID */
    fun signIn(act: MainActivity, webClientId: String) {
        // The request is built and started on the UI thread, and the callbacks also come back on
        // the main executor, so jsEvent is always called from the main thread here.
        act.runOnUiThread {
            if (webClientId.isBlank()) { fail(act, "FAIL"); return@runOnUiThread }
            val option = GetSignInWithGoogleOption.Builder(webClientId).build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            try {
                // The CancellationSignal is created inline and never kept, so this code cannot
                // cancel a request once it has started.
                CredentialManager.create(act).getCredentialAsync(
                    act, request, CancellationSignal(), ContextCompat.getMainExecutor(act),
                    object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                        override fun onResult(r: GetCredentialResponse) {
                            val cred = r.credential
                            // Only a CustomCredential of the Google ID token type is accepted. Any
                            // other credential, or a failure to parse it, falls through to FAIL.
                            if (cred is CustomCredential &&
                                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                                try {
                                    val g = GoogleIdTokenCredential.createFrom(cred.data)
                                    act.jsEvent("google", JSONObject()
                                        .put("ok", true)
                                        .put("idToken", g.idToken)
                                        .put("email", g.id)
                                        .put("name", g.displayName ?: "")
                                        .toString())
                                    // Returning here skips the FAIL event below, so a success
                                    // sends only one event.
                                    return
                                } catch (e: Exception) {
                                    Log.w(TAG, "解析 Google 凭证失败", e)
                                }
                            }
                            fail(act, "FAIL")
                        }
                        override fun onError(e: GetCredentialException) {
                            Log.w(TAG, "Google 登录没成功:${e.type} ${e.message}")
                            // Both the provider-configuration and the unsupported exceptions are
                            // reported as NOGMS. Any other error type becomes FAIL.
                            val code = when (e) {
                                is GetCredentialCancellationException -> "CANCEL"   // 用户自己取消
                                is NoCredentialException -> "NOACCOUNT"             // 设备没登任何 Google 账号
                                is GetCredentialProviderConfigurationException -> "NOGMS" // 无 Google 服务
                                is GetCredentialUnsupportedException -> "NOGMS"
                                else -> "FAIL"
                            }
                            fail(act, code)
                        }
                    })
            } catch (e: Exception) {
                // An exception thrown synchronously while creating the manager or starting the
                // request is reported as NOGMS.
                Log.w(TAG, "Credential Manager 不可用", e)
                fail(act, "NOGMS")
            }
        }
    }

    /**
     * Failure payload example: {"ok":false,"error":"CANCEL"}.
     */
    private fun fail(act: MainActivity, code: String) {
        act.jsEvent("google", JSONObject().put("ok", false).put("error", code).toString())
    }
}
