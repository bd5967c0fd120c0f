/*
 * Builds panel web URLs: it takes a configured panel address or derives one from the API base
 * host. It also wraps a panel URL in an auth handoff link that carries the token and the encoded
 * return target.
 */
package pe.velveno.paymentagent.util

import java.net.URI
import java.net.URLEncoder

object PanelWebLinks {
    fun resolve(
        configuredPanelWebUrl: String?,
        apiBaseUrl: String,
        defaultPath: String = "/devices",
    ): String? {
        if (!configuredPanelWebUrl.isNullOrBlank()) {
            return configuredPanelWebUrl
        }

        val uri = runCatching { URI(apiBaseUrl) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        val scheme = uri.scheme ?: "http"
        return "$scheme://$host:5180$defaultPath"
    }

    fun withHandoffToken(
        panelWebUrl: String,
        handoffToken: String,
        fallbackPath: String = "/",
    ): String {
        // An unparseable URL comes back unchanged, with no token.
        val uri = runCatching { URI(panelWebUrl) }.getOrNull() ?: return panelWebUrl
        val origin = "${uri.scheme}://${uri.authority}"
        val path = uri.rawPath?.takeIf { it.isNotBlank() } ?: fallbackPath
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        // Path and query are encoded together as one next value, so the panel URL's query is kept.
        val next = URLEncoder.encode("$path$query", "UTF-8")
        return "$origin/auth/handoff?token=${URLEncoder.encode(handoffToken, "UTF-8")}&next=$next"
    }
}
