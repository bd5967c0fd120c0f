/*
 * Shows InviteTeamScreen on its own and checks the invitation flow end to end against the server
 * double. For an owner, the link shown on screen, parsed by AppLinkParser, must carry the same
 * token the server stored for the invited email, and that same text must reach the clipboard and
 * the share intent. The token is then redeemed through AuthRepository to prove that the name and
 * role typed into the form reached the server. A second test signs in as an invited member and
 * expects the screen to refuse and to render no form.
 */
package pe.velveno.paymentagent.ui.screens.team

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.core.AppLink
import pe.velveno.paymentagent.core.AppLinkParser
import pe.velveno.paymentagent.data.repository.AuthRepository.SessionOutcome
import pe.velveno.paymentagent.data.repository.InviteRepository
import pe.velveno.paymentagent.ui.screens.ScreenTestSupport
import pe.velveno.paymentagent.ui.theme.VelveNoTheme

/** "Invitar a tu equipo" con su ViewModel y AppContainer, contra el doble del servidor. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class InviteTeamScreenTest {
    private val support = ScreenTestSupport()
    private val compose get() = support.compose

    @get:Rule val rules = support.rules

    @Test
    fun anOwnerInvitesByALinkThatTheAppReadsBackAsAnInvitation() {
        support.signUpOwner("duena@tienda.pe")
        compose.setContent { VelveNoTheme { InviteTeamScreen(onBack = {}) } }

        compose.onNodeWithText("Nombre (opcional)").performTextInput("Luis Soto")
        // Sin correo el formulario no deja enviar.
        compose.onNodeWithText("Crear invitación").assertIsNotEnabled()
        compose.onNodeWithText("Correo electrónico").performTextInput("luis@tienda.pe")
        // Picks the admin role, which is checked after joining.
        compose.onNodeWithText("Administrador").performScrollTo().performClick()
        compose.onNodeWithText("Crear invitación").assertIsEnabled().performScrollTo().performClick()

        support.waitForText("Invitación lista")
        val url = compose.onNodeWithText("https://", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        // `!!` fails the test if the double stored no invitation for this email.
        val token = support.server.invitationToken("luis@tienda.pe")!!
        assertEquals(AppLink.Invitation(token), AppLinkParser.parse(url, BuildConfig.PANEL_HOST))

        compose.onNodeWithText("Copiar").performScrollTo().performClick()
        support.waitForText("Enlace copiado")
        val app: Application = ApplicationProvider.getApplicationContext()
        // The copy action must put exactly the displayed URL into the first clip item.
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithText("Compartir").performScrollTo().performClick()
        // The started activity's intent wraps the share intent under EXTRA_INTENT, and the URL
        // travels in that inner intent's EXTRA_TEXT.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(url, shared.getStringExtra(Intent.EXTRA_TEXT))

        // El enlace abre la cuenta que el servidor creó con ese nombre y ese rol.
        val joined = runBlocking { support.container.authRepository.acceptInvitation(token, "clave-de-luis") }
        joined as SessionOutcome.Success
        assertEquals("admin", joined.me.role)
        assertEquals("Luis Soto", joined.me.full_name)
        // The invitee joins the inviter's organisation.
        assertEquals("Bodega Ana", joined.me.organization_name)
    }

    @Test
    fun aMemberIsToldThatOnlyTheOwnerOrAnAdminCanInvite() {
        support.signUpOwner("duena@tienda.pe")
        runBlocking {
            // Invites Eva as a member; accepting the invitation signs the app in as her, so the
            // screen below is shown to a member.
            InviteRepository(support.container.apiClientFactory).invite("eva@tienda.pe", "Eva Ríos", "member")
            support.container.authRepository.acceptInvitation(support.server.invitationToken("eva@tienda.pe")!!, "clave-de-eva")
                as SessionOutcome.Success
        }
        compose.setContent { VelveNoTheme { InviteTeamScreen(onBack = {}) } }

        compose.onNodeWithText("Solo el dueño o un administrador puede invitar a otras personas.").assertExists()
        // For a member the form is not drawn at all, not merely disabled.
        compose.onNodeWithText("Crear invitación").assertDoesNotExist()
    }
}
