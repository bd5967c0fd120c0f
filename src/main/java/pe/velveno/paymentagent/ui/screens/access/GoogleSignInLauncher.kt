/*
 * Shows the Google account chooser through Credential Manager and turns the outcome into a Result
 * the caller can switch on. signIn checks the server client id and finds the hosting activity from
 * the context. It then builds a request with a single Google id option and waits for the chosen
 * credential. A Google id token credential becomes Success; user cancellation, a missing
 * credential or provider, and errors become Cancelled, Unavailable or Failed. Coroutine
 * cancellation is rethrown rather than turned into a result.
 */
package pe.velveno.paymentagent.ui.screens.access

import android.content.Context
import android.util.Log

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CancellationException

import pe.velveno.paymentagent.util.findActivity

/**
 * Launches the native Google account chooser through Android Credential Manager + Google Identity
 * and returns the Google id token of the chosen account.
 */
object GoogleSignInLauncher {
    /**
     * Unavailable means Google sign-in cannot be used here: no client id, no credential, or no
     * provider. Failed carries a Spanish message meant for the user.
     */
    sealed interface Result {
        /**
         * [idToken] is the Google id token of the chosen account. [email] and [displayName] are
         * optional hints about that account, null when Google leaves them blank.
         */
        data class Success(
            val idToken: String,
            val email: String?,
            val displayName: String?
        ) : Result
        object Cancelled : Result
        data class Unavailable(val message: String) : Result
        data class Failed(val message: String) : Result
    }

    private const val TAG = "GoogleSignInLauncher"

    /**
     * Google sign-in can only be offered when a non-blank server client id is available.
     */
    fun isConfigured(serverClientId: String): Boolean = serverClientId.isNotBlank()

    /**
     * Suspends until the chooser closes, so it must run in a coroutine. A blank id returns
     * Unavailable before any activity lookup or request is made.
     */
    suspend fun signIn(context: Context, serverClientId: String): Result {
        if (!isConfigured(serverClientId)) {
            return Result.Unavailable(AccessErrorCopy.GOOGLE_UNAVAILABLE)
        }
        val activity = context.findActivity()
            ?: return Result.Failed("No se pudo abrir el selector de cuentas de Google.")

        // With auto-select off, a phone with a single Google account still shows the chooser
        // instead of signing in silently.
        val signInOption = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId)
            // Always show the account chooser instead of reusing an already authorized account.
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(signInOption)
            .build()

        return try {
            val response = CredentialManager.create(activity).getCredential(activity, request)
            val credential = response.credential
            // The else branch returns Failed straight from signIn, so only a Google id token
            // credential reaches Success.
            val googleCredential = if (
                credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                GoogleIdTokenCredential.createFrom(credential.data)
            } else {
                Log.w(TAG, "Credential Manager returned an unexpected credential type: ${credential.type}")
                return Result.Failed("Google devolvió una credencial que la app no reconoce.")
            }
            // The credential id is used as the email. Blank id or display name values become null.
            Result.Success(
                idToken = googleCredential.idToken,
                email = googleCredential.id.takeIf { it.isNotBlank() },
                displayName = googleCredential.displayName?.takeIf { it.isNotBlank() }
            )
        } catch (_: GetCredentialCancellationException) {
            Result.Cancelled
        } catch (exception: NoCredentialException) {
            Log.i(TAG, "No Google credential available on this phone", exception)
            Result.Unavailable(AccessErrorCopy.GOOGLE_UNAVAILABLE)
        } catch (exception: GetCredentialProviderConfigurationException) {
            Log.i(TAG, "No Google credential provider on this phone", exception)
            Result.Unavailable(AccessErrorCopy.GOOGLE_UNAVAILABLE)
        } catch (exception: GoogleIdTokenParsingException) {
            Log.w(TAG, "Google id token could not be parsed", exception)
            Result.Failed("Google devolvió una respuesta que la app no pudo leer. Inténtalo de nuevo.")
        } catch (exception: GetCredentialException) {
            Log.w(TAG, "Credential Manager failed: ${exception.type}", exception)
            Result.Failed("No se pudo iniciar con Google. Inténtalo de nuevo o entra con tu correo.")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.w(TAG, "Unexpected failure launching Google sign-in", exception)
            Result.Failed("No se pudo iniciar con Google. Inténtalo de nuevo o entra con tu correo.")
        }
    }
}
