/*
 * Lanzador de la app en esta máquina (no es una prueba ni corre con `mvn test`): Robolectric hace de
 * teléfono. Levanta el doble del servidor (VelveNoStubServer) en 127.0.0.1, instala el suplente del
 * almacén de llaves (AndroidKeyStoreStub) y el del inicio de sesión con Google, deja que Robolectric
 * cree la VelveNoApplication real que nombra el manifiesto, apunta la URL base de la app al doble y
 * abre la Activity que el manifiesto resuelve para el intent del lanzador (MAIN/LAUNCHER) o, con un
 * link como argumento (velveno://invitacion/<token>, https://<panel>/restablecer/<token>…), para el
 * intent VIEW con ese link como dato. Imprime los textos de la pantalla que se abrió.
 *
 * Uso: ver "Arrancar la app" en el README.
 */
package pe.velveno.paymentagent.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pe.velveno.paymentagent.core.AppContainer
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartLauncher {

    @Test
    fun start() {
        val server = VelveNoStubServer().start()
        val app = RuntimeEnvironment.getApplication()
        // La cuenta de Google del "teléfono" (-Dvelveno.start.google=correo para elegir otra).
        GoogleSignInStandIn.install(app, System.getProperty("velveno.start.google", "ana@example.com"))
        // En el teléfono WorkManager lo inicia el proveedor de androidx.startup del manifiesto fusionado;
        // Robolectric no instala proveedores.
        WorkManager.initialize(app, Configuration.Builder().build())
        val container = AppContainer.get()
        runBlocking { container.sessionStore.setBaseUrl(server.baseUrl) }
        container.apiClientFactory.invalidate()

        val link = System.getProperty(LINK).orEmpty()
        val intent = if (link.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        }.setPackage(app.packageName)
        val target = checkNotNull(app.packageManager.resolveActivity(intent, 0)) { "Ninguna Activity del manifiesto abre $intent" }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(target.activityInfo.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        println(settledTexts(activity).joinToString("\n"))
        server.shutdown()
    }

    /** Deja correr la pantalla (red en sus hilos, la UI en el looper) hasta que sus textos no cambian. */
    private fun settledTexts(activity: Activity): List<String> {
        var texts = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val deadline = stableSince + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val now = screenTexts(activity)
            if (now != texts) {
                texts = now
                stableSince = System.currentTimeMillis()
            } else if (texts.isNotEmpty() && System.currentTimeMillis() - stableSince > 2_000) {
                break
            }
        }
        return texts
    }

    private fun screenTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) texts += it.text }
            node.children.forEach(::collect)
        }
        fun walk(view: View) {
            if (view is ViewRootForTest) {
                // Lo que el teléfono hace al dibujar cada cuadro y Robolectric no: medir lo que Compose dejó pendiente.
                @OptIn(ExperimentalComposeUiApi::class) view.measureAndLayoutForTest()
                collect(view.semanticsOwner.unmergedRootSemanticsNode)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    companion object {
        private const val LINK = "velveno.start.link"

        @JvmStatic
        fun main(args: Array<String>) {
            // El almacén de llaves debe estar antes de que la aplicación lea sus preferencias cifradas.
            AndroidKeyStoreStub.install()
            System.setProperty(LINK, args.firstOrNull().orEmpty())
            val result = JUnitCore().run(StartLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
