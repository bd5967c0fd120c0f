/*
 * Turns an incoming link into an AppLink, or into null when the link is not recognised. For https
 * the host must be present and must match panelHost when one is given. For the custom scheme the
 * host becomes the first path segment. Either way exactly two segments must remain: a
 * case-insensitive route name and a non-blank token.
 */
package pe.velveno.paymentagent.core

import android.net.Uri
import java.net.URI

object AppLinkParser {
    const val PATH_INVITATION = "invitacion"
    const val PATH_PASSWORD_RESET = "restablecer"
    const val SCHEME = "velveno"

    fun parse(uri: Uri?, panelHost: String? = null): AppLink? = parse(uri?.toString(), panelHost)

    fun parse(uri: String?, panelHost: String? = null): AppLink? {
        if (uri.isNullOrBlank()) return null
        // A malformed URI gives null instead of throwing.
        val parsed = runCatching { URI(uri.trim()) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase() ?: return null

        val pathSegments = when (scheme) {
            "https" -> {
                val host = parsed.host ?: return null
                if (panelHost != null && !host.equals(panelHost, ignoreCase = true)) return null
                pathSegments(parsed.path)
            }
            SCHEME -> {
                val host = parsed.host?.takeIf { it.isNotBlank() }
                if (host != null) listOf(host) + pathSegments(parsed.path)
                else pathSegments(parsed.path)
            }
            else -> return null
        }

        if (pathSegments.size != 2) return null
        val token = pathSegments[1].takeIf { it.isNotBlank() } ?: return null

        return when (pathSegments[0].lowercase()) {
            PATH_INVITATION -> AppLink.Invitation(token)
            PATH_PASSWORD_RESET -> AppLink.PasswordReset(token)
            else -> null
        }
    }

    private fun pathSegments(path: String?): List<String> = (path ?: "")
        .split('/')
        .filter { it.isNotEmpty() }
}
