package com.teldefen.live.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/**
 * STAND-IN for the device's Google sign-in service (not the real service): a Robolectric shadow
 * of the framework's CredentialManager, applied to every run through robolectric.properties.
 *
 * The stand-in device's Google account is the system property [ACCOUNT], "e-mail|display name".
 * With an account, a Sign in with Google request is answered with a Google ID-token credential
 * for it, whose ID token (unsigned) names the account and the request's server client id.
 * With none, the answer is the no-credential error. The system property [ERROR], a framework
 * GetCredentialException type, makes the service answer that error instead.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    fun getCredential(context: Context, request: GetCredentialRequest, cancel: CancellationSignal?,
                      executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val error = System.getProperty(ERROR)
        val account = System.getProperty(ACCOUNT)?.takeIf { it.isNotBlank() }?.split("|", limit = 2)
        val option = request.credentialOptions.firstNotNullOfOrNull {
            try { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) } catch (_: Exception) { null }
        }
        executor.execute {
            when {
                !error.isNullOrBlank() -> callback.onError(GetCredentialException(error, "stand-in error"))
                account == null || option == null ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
                else -> {
                    val email = account[0].trim()
                    val name = account.getOrElse(1) { "" }.trim()
                    val g = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
                        .setIdToken(idToken(email, name, option.serverClientId)).build()
                    callback.onResult(GetCredentialResponse(Credential(g.type, g.data)))
                }
            }
        }
    }

    /** An unsigned JWT: header.claims. with the account as subject and the client id as audience. */
    private fun idToken(email: String, name: String, audience: String): String {
        fun part(o: JSONObject) = Base64.encodeToString(o.toString().toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
            .put("sub", email).put("email", email).put("name", name)
            .put("iat", System.currentTimeMillis() / 1000)
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(claims) + "."
    }

    companion object {
        const val ACCOUNT = "stub.google.account"
        const val ERROR = "stub.google.error"
    }
}
