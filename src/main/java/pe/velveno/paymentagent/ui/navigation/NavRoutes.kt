package pe.velveno.paymentagent.ui.navigation

import java.net.URLEncoder

/** Rutas concretas de los destinos con argumentos de [VelveNoNavHost]. */
object NavRoutes {
    fun login(email: String? = null): String =
        if (email.isNullOrBlank()) "login" else "login?email=${enc(email)}"

    fun sessionExpired(reason: String): String = "session_expired?reason=${enc(reason)}"

    fun phoneRole(fromSettings: Boolean): String = "first_run/phone_role?fromSettings=$fromSettings"

    fun invitation(token: String): String = "invitation/${enc(token)}"

    fun resetPassword(token: String): String = "reset_password/${enc(token)}"

    fun subscriptionBlocked(status: String): String = "first_run/subscription_blocked/${enc(status)}"

    fun subscriptionWaiting(requestId: String): String = "subscription/waiting/${enc(requestId)}"

    fun subscriptionResult(requestId: String): String = "subscription/result/${enc(requestId)}"

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
