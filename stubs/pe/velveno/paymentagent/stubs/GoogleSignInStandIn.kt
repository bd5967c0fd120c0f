// Suplente del inicio de sesión con Google (solo para tests, fuentes de test: nunca va dentro de
// la app). El servicio de cuentas de Google no se reconstruye: esta clase es un proveedor de
// credenciales de androidx.credentials que Credential Manager encuentra como proveedor "OEM"
// (la meta-data `androidx.credentials.CREDENTIAL_PROVIDER_KEY` de un servicio de la app, que
// [install] registra en el PackageManager de Robolectric; el manifiesto de la app no cambia).
// Bajo Robolectric el servicio "credential" de Android 14+ es un binder que nunca responde, así que
// [install] lo declara ausente, como en un teléfono sin Credential Manager del sistema: entonces
// androidx.credentials busca el proveedor en la meta-data, como en Android 13 o anterior.
// Ante un GetGoogleIdOption entrega un GoogleIdTokenCredential de la cuenta que nombró el test o
// el arranque; su id_token es [VelveNoStubServer.googleIdToken], el que acepta el doble del servidor.
// Sin cuenta elegida responde como un teléfono sin cuentas de Google (NoCredentialException).
package pe.velveno.paymentagent.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val chosen = account
        executor.execute {
            if (chosen == null || request.credentialOptions.none { it is GetGoogleIdOption }) {
                callback.onError(NoCredentialException("Sin cuentas de Google en este teléfono"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(chosen.first)
                    .setIdToken(VelveNoStubServer.googleIdToken(chosen.first, chosen.second))
                    .setDisplayName(chosen.second)
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    /**
     * Unlike a phone's credential provider, this one never saves anything: every create request
     * fails as unsupported.
     */
    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    /**
     * Clearing always succeeds at once, because there is no stored sign-in state to drop.
     */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** La cuenta de Google del teléfono: (correo, nombre). */
        @Volatile var account: Pair<String, String?>? = null

        /** Registra el proveedor para [context] y elige la cuenta [email] con nombre [name]. */
        fun install(context: Context, email: String, name: String? = null) {
            account = email to name
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(
                ServiceInfo().apply {
                    packageName = context.packageName
                    this.name = GoogleSignInStandIn::class.java.name
                    metaData = Bundle().apply {
                        putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name)
                    }
                },
            )
        }
    }
}
