// Doble de prueba del servidor VelveNo (solo para tests, fuentes de test: nunca va dentro de la app).
// Sirve en 127.0.0.1, en un puerto libre y dentro del mismo proceso, exactamente los endpoints que
// llaman AuthApi, PublicApi, DeviceApi y UserApi, más el websocket `ws` de OrgEventsSocket, con el
// estado en memoria. Base: `http://127.0.0.1:<puerto>/api/v1/` ([baseUrl]).
//
// Uso:  val server = VelveNoStubServer().start() ... server.shutdown()
//
// Convenciones:
// - Token de acceso: JWT HS256 con `sub` (usuario), `org`, `exp` (vence en [accessTtlSeconds]).
//   Refresh token opaco, de un solo uso: cada refresh lo rota; logout lo revoca.
// - Usuario deshabilitado: 401 con "User account is no longer active" (lo que la app reconoce)
//   con su token y al refrescar; 403 con el mismo texto al iniciar sesión.
// - id_token de Google (el doble del inicio de sesión con Google lo produce): el email tal cual
//   ("ana@example.com") o un token con forma JWT cuyo payload trae `email` (y opcional `name`);
//   ver [googleIdToken]. La firma no se comprueba.
// - Organización nueva: sin pagar (subscription_status "none", `subscriptions/me` = null);
//   emparejar un teléfono responde 402 y un pedido de upgrade queda "pending" hasta vencer.
//   Solo [markPaid] (llamada del test) la marca pagada.
// - Pagos: uno por `local_id` si el cuerpo lo trae; si no, por (cuenta, captured_at, monto,
//   pagador, texto). Nuevo: 201 y evento `payment_notification.received` a los websockets de la
//   organización; repetido: 200 con el mismo pago. Los filtros de fecha miran `captured_at`.
// - `platform-settings` nombra el panel web al que apuntan los links de la app (`https://` + PANEL_HOST).
package pe.velveno.paymentagent.stubs

import java.net.InetAddress
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import pe.velveno.paymentagent.BuildConfig

class VelveNoStubServer {
    private val web = MockWebServer()
    private val jwt = StubJwt()
    private val lock = Any()

    private val orgs = mutableListOf<Org>()
    private val users = mutableListOf<User>()
    private val devices = mutableListOf<Device>()
    private val accounts = mutableListOf<Account>()
    private val payments = mutableListOf<Payment>()
    private val links = mutableListOf<Link>()
    private val upgrades = mutableListOf<Upgrade>()
    private val refreshTokens = mutableMapOf<String, User>()
    private val sockets = mutableMapOf<Org, MutableSet<WebSocket>>()
    private var paymentSeq = 0L
    private var eventSeq = 0L
    private var refreshFailure: Int? = null
    private var lastEvent: Pair<Org, String>? = null
    private val delays = mutableMapOf<String, Pair<Long, CountDownLatch>>()
    private val failures = mutableMapOf<String, Int>()

    // ── ganchos para los tests ──────────────────────────────────────────

    /** Vida del token de acceso (claim `exp`); bájala para probar el refresh. */
    @Volatile var accessTtlSeconds: Long = 900

    /** Vida de un pedido de upgrade antes de quedar "expired". */
    @Volatile var upgradeTtlSeconds: Long = 1800

    /** Vida de los enlaces de invitación y de restablecimiento. */
    @Volatile var linkTtlSeconds: Long = 86_400

    /** `http://127.0.0.1:<puerto>/api/v1/`: la URL base que la app guarda. */
    val baseUrl: String get() = "http://127.0.0.1:${web.port}/api/v1/"

    fun start(): VelveNoStubServer = apply {
        quiet.level = Level.WARNING
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() {
        closeSockets(1001)
        web.shutdown()
    }

    /** El próximo `auth/refresh` responde [code] (p. ej. 401 definitivo o 500 transitorio). */
    fun failNextRefresh(code: Int) = locked { refreshFailure = code }

    /**
     * El próximo pedido cuya URL contiene [part] tarda [ms] en responder (una red lenta); el latch
     * baja cuando ya se le responde.
     */
    fun delayNext(part: String, ms: Long): CountDownLatch = CountDownLatch(1).also { locked { delays[part] = ms to it } }

    /** El próximo pedido cuya URL contiene [part] responde [code] (p. ej. un 503 pasajero). */
    fun failNext(part: String, code: Int) = locked { failures[part] = code }

    /** Marca pagada la organización de [email] (30 días) y casa su pedido de upgrade pendiente. */
    fun markPaid(email: String) = locked {
        val org = userByEmail(email).org
        org.paidUntil = Instant.now().plusSeconds(30 * 86_400L)
        upgrades.filter { it.org == org && it.status == "pending" }.forEach { it.matchedAt = iso(Instant.now()) }
    }

    fun disableUser(email: String) = locked { userByEmail(email).status = "disabled" }

    /** Revoca el teléfono: su token recibe 401 desde ya. */
    fun revokeDevice(deviceId: String) = locked {
        devices.first { it.id == deviceId }.revokedAt = iso(Instant.now())
    }

    /** El cuerpo del último latido del teléfono [deviceId] (batería, red, listener). */
    fun lastHeartbeat(deviceId: String): JsonObject? = locked { devices.first { it.id == deviceId }.heartbeat }

    fun setVoiceEnabled(email: String, enabled: Boolean) = locked { userByEmail(email).org.voiceEnabled = enabled }

    /** Token de la última invitación creada para [email] (`POST users/{id}/invitations`). */
    fun invitationToken(email: String): String? = locked { lastLink(email, "invite") }

    /**
     * Pide un restablecimiento de contraseña para [email] (lo hace el panel web, no la app)
     * y devuelve su token.
     */
    fun requestPasswordReset(email: String): String = locked {
        newLink("reset", userByEmail(email)).token
    }

    fun passwordResetToken(email: String): String? = locked { lastLink(email, "reset") }

    /**
     * Da de alta el Agente de Windows de la organización de [email] (plataforma `windows`) y devuelve
     * su token: con él late por `POST heartbeat`, y `GET devices` lo lista con ese latido.
     */
    fun pairWindowsAgent(email: String, label: String = "PC Caja"): String = locked {
        val u = userByEmail(email)
        Device(uuid(), u.org, u.id, label, null, null, "dt_" + rnd(), iso(Instant.now()), "windows").also { devices += it }.token
    }

    /** Vuelve a enviar el último evento a los websockets de su organización (una entrega repetida). */
    fun resendLastEvent() = locked { lastEvent?.let { (org, frame) -> sockets[org]?.forEach { it.send(frame) } } }

    /** Websockets abiertos de la organización de [email]. */
    fun socketCount(email: String): Int = locked { sockets[userByEmail(email).org]?.size ?: 0 }

    /** Cierra desde el servidor todos los websockets (1008 = fallo de autorización para la app). */
    fun closeSockets(code: Int = 1008) {
        val all = locked { sockets.values.flatten().also { sockets.clear() } }
        all.forEach { runCatching { it.close(code, "closed by test") } }
    }

    companion object {
        /** Un id_token de Google con forma JWT (sin firma válida) para [email]. */
        fun googleIdToken(email: String, name: String? = null): String =
            b64("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                b64(obj("email" to email, "name" to name).toString().toByteArray()) + ".stub"

        private const val DISABLED = "User account is no longer active"

        /** Sin el registro INFO de cada pedido que hace MockWebServer. */
        private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
        private const val MIN_PASSWORD = 8
    }

    // ── despacho ────────────────────────────────────────────────────────

    private fun <T> locked(f: () -> T): T = synchronized(lock) { f() }

    private fun userByEmail(email: String) = users.first { it.email == email.trim().lowercase() }

    private fun lastLink(email: String, kind: String) =
        links.lastOrNull { it.kind == kind && it.user.email == email.trim().lowercase() }?.token

    private fun newLink(kind: String, u: User) =
        Link(kind.take(3) + "_" + rnd(), kind, u, Instant.now().plusSeconds(linkTtlSeconds)).also { links += it }

    private fun handle(r: RecordedRequest): MockResponse = try {
        val url = r.requestUrl!!
        locked { delays.keys.firstOrNull { it in url.toString() }?.let(delays::remove) }
            ?.let { (ms, answered) -> Thread.sleep(ms); answered.countDown() }
        locked { failures.keys.firstOrNull { it in url.toString() }?.let(failures::remove) }?.let { throw Http(it, "Unavailable") }
        val segs = url.pathSegments
        if (segs.size < 3 || segs[0] != "api" || segs[1] != "v1") throw Http(404, "Not Found")
        locked { route(r.method!!, segs.drop(2), url, r) }
    } catch (e: Http) {
        json(e.code, obj("detail" to e.detail))
    } catch (e: RuntimeException) {
        json(500, obj("detail" to e.toString()))
    }

    private fun json(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(j(body).toString())

    private fun ok(body: Any?) = json(200, body)

    private fun noContent() = MockResponse().setResponseCode(204)

    @Suppress("CyclomaticComplexMethod")
    private fun route(m: String, s: List<String>, u: HttpUrl, r: RecordedRequest): MockResponse {
        fun at(t: String): Boolean {
            val p = t.split(' ', '/')
            return p[0] == m && p.size - 1 == s.size && p.drop(1).zip(s).all { (a, b) -> a == "*" || a == b }
        }
        val body by lazy {
            runCatching { Json.parseToJsonElement(r.body.clone().readUtf8()).jsonObject }
                .getOrElse { throw Http(422, "JSON body required") }
        }
        return when {
            at("GET ws") -> upgrade(r)
            // auth (sin sesión)
            at("POST auth/signup") -> signup(body)
            at("POST auth/login") -> login(body)
            at("POST auth/google") -> google(body)
            at("POST auth/refresh") -> refresh(body)
            at("POST auth/logout") -> noContent().also { body.s("refresh_token")?.let(refreshTokens::remove) }
            at("GET auth/invitations/*") -> ok(preview(link(s[2], "invite")))
            at("POST auth/invitations/*/accept") -> accept(link(s[2], "invite"), body)
            at("GET auth/password-resets/*") -> ok(preview(link(s[2], "reset")))
            at("POST auth/password-resets/*/accept") -> accept(link(s[2], "reset"), body)
            // públicos
            at("GET plans") -> ok(listOf(PLAN))
            at("GET platform-settings") ->
                ok(obj("app_name" to "VelveNo", "slogan" to null, "logo_url" to null, "panel_web_url" to "https://${BuildConfig.PANEL_HOST}"))
            at("GET wallet-providers") -> {
                if (userOf(bearer(r)) == null) device(r)
                ok(PROVIDERS.map(::providerJson))
            }
            // teléfono (token de dispositivo)
            at("POST heartbeat") -> device(r).let { d ->
                d.heartbeatAt = iso(Instant.now())
                d.connection = body.s("connection_status")
                d.heartbeat = body
                ok(obj("received" to true))
            }
            at("POST notifications") -> ingest(device(r), body)
            at("GET devices/me") -> device(r).let { ok(deviceJson(it)) }
            at("GET devices/me/agent-config") -> ok(agentSettings(device(r).org) + ("enabled" to j(true)))
            at("GET devices/me/wallet-accounts") -> device(r).let { d ->
                ok(accounts.filter { it.device == d }.map { it.json(withPackage = true) })
            }
            at("GET devices/me/cash-summary") -> device(r).let { d ->
                ok(summary(filtered(d.org, u, d.takeIf { u.queryParameter("device_only") == "true" }?.id)))
            }
            at("GET devices/me/notifications") -> device(r).let { d -> ok(page(filtered(d.org, u, d.id), u, 20)) }
            at("GET devices/me/notifications/daily-totals") -> device(r).let { d -> ok(dailyTotals(d, u)) }
            at("GET devices/me/voice-settings") -> ok(voice(device(r).org))
            at("POST devices/me/voice-announcement") -> announce(device(r).org, body)
            at("POST devices/me/web-handoff") -> device(r).let { ok(obj("token" to "wh_" + rnd(), "expires_in" to 60)) }
            // usuario (JWT)
            at("GET auth/me") -> ok(user(r).me())
            at("GET agent-settings") -> ok(agentSettings(user(r).org))
            at("GET cash-summary") -> ok(summary(filtered(user(r).org, u, u.queryParameter("device_id"))))
            at("GET cash-summary/by-wallet") -> ok(byWallet(filtered(user(r).org, u, u.queryParameter("device_id"))))
            at("GET voice-settings") -> ok(voice(user(r).org))
            at("POST voice-settings/announce") -> announce(user(r).org, body)
            at("GET subscriptions/me") -> ok(subscription(user(r).org))
            at("GET devices") -> user(r).let { me -> ok(devices.filter { it.org == me.org }.map(::deviceJson)) }
            at("POST devices/register") -> register(user(r), body)
            at("POST devices/*/wallet-accounts") -> createAccount(user(r), s[1], body)
            at("PATCH organizations/me") -> admin(user(r)).org.let { org ->
                org.name = body.need("name")
                ok(org.json())
            }
            at("PATCH users/me") -> user(r).let { me ->
                me.fullName = body.need("full_name")
                ok(me.me())
            }
            at("POST users/me/password") -> changePassword(user(r), body)
            at("POST users") -> invite(admin(user(r)), body)
            at("POST users/*/invitations") -> admin(user(r)).let { me ->
                val target = users.find { it.id == s[1] && it.org == me.org } ?: throw Http(404, "User not found")
                val l = newLink("invite", target)
                json(201, obj("token" to l.token, "expires_at" to iso(l.expiresAt)))
            }
            at("GET billing/upgrade-requests/current") -> user(r).let { me ->
                upgrades.lastOrNull { it.org == me.org && it.status == "pending" }?.let { ok(it.json()) }
                    ?: throw Http(404, "No pending upgrade request")
            }
            at("GET billing/upgrade-requests/*") -> user(r).let { me ->
                upgrades.find { it.id == s[2] && it.org == me.org }?.let { ok(it.json()) }
                    ?: throw Http(404, "Upgrade request not found")
            }
            at("POST billing/upgrade-requests") -> createUpgrade(admin(user(r)), body)
            at("GET notifications") -> ok(page(filtered(user(r).org, u, u.queryParameter("device_id")), u, 50))
            else -> throw Http(404, "Not Found")
        }
    }

    // ── autenticación ───────────────────────────────────────────────────

    private fun bearer(r: RecordedRequest) =
        r.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun userOf(token: String?): User? =
        token?.let(jwt::verify)?.s("sub")?.let { id -> users.find { it.id == id } }

    private fun user(r: RecordedRequest): User {
        val u = userOf(bearer(r)) ?: throw Http(401, "Could not validate credentials")
        if (u.status != "active") throw Http(401, DISABLED)
        return u
    }

    private fun admin(u: User) = u.also { if (it.role !in setOf("owner", "admin")) throw Http(403, "Forbidden") }

    private fun device(r: RecordedRequest): Device {
        val d = bearer(r)?.let { t -> devices.find { it.token == t } } ?: throw Http(401, "Invalid device token")
        if (d.revokedAt != null) throw Http(401, "Device revoked")
        return d
    }

    private fun tokens(u: User, code: Int = 200): MockResponse {
        val now = Instant.now().epochSecond
        val access = jwt.sign(
            obj("sub" to u.id, "org" to u.org.id, "iat" to now, "exp" to now + accessTtlSeconds, "jti" to rnd()),
        )
        val refresh = "rt_" + rnd()
        refreshTokens[refresh] = u
        return json(code, obj("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer"))
    }

    private fun password(body: JsonObject, key: String = "password") =
        body.need(key).also { if (it.length < MIN_PASSWORD) throw Http(422, "$key too short") }

    private fun newUser(org: Org, email: String, name: String, role: String, pw: String?, status: String) =
        User(uuid(), org, email, name, role, pw, status, iso(Instant.now())).also { users += it }

    private fun newOwner(email: String, name: String, pw: String?, business: String): User {
        val org = Org(uuid(), business, iso(Instant.now())).also { orgs += it }
        return newUser(org, email, name, "owner", pw, "active")
    }

    private fun email(raw: String) = raw.trim().lowercase().also { if ('@' !in it) throw Http(422, "invalid email") }

    private fun signup(body: JsonObject): MockResponse {
        val email = email(body.need("email"))
        val pw = password(body)
        val name = body.need("full_name")
        val business = body.need("business_name")
        if (users.any { it.email == email }) throw Http(409, "Email already registered")
        return tokens(newOwner(email, name, pw, business), 201)
    }

    private fun login(body: JsonObject): MockResponse {
        val u = users.find { it.email == body.s("email")?.trim()?.lowercase() }
        if (u?.password == null || u.password != body.s("password")) throw Http(401, "Invalid email or password")
        if (u.status != "active") throw Http(403, DISABLED)
        return tokens(u)
    }

    private fun google(body: JsonObject): MockResponse {
        val token = body.s("id_token")?.trim().orEmpty()
        val claims = (if ('@' in token) obj("email" to token) else jwtClaims(token))
            ?: throw Http(401, "Invalid Google token")
        val email = claims.s("email")?.trim()?.lowercase()?.takeIf { '@' in it }
            ?: throw Http(401, "Invalid Google token")
        val u = users.find { it.email == email }
        return when {
            u == null -> {
                val business = body.s("business_name")?.trim().orEmpty()
                if (business.isEmpty()) throw Http(428, "business_name required")
                tokens(newOwner(email, claims.s("name") ?: email.substringBefore('@'), null, business))
            }
            u.status == "invited" && body.b("accept_invitation") != true -> throw Http(
                409,
                obj("code" to "invitation_pending", "organization_name" to u.org.name, "full_name" to u.fullName),
            )
            u.status == "invited" -> {
                u.status = "active"
                links.filter { it.user == u && it.kind == "invite" }.forEach { it.used = true }
                tokens(u)
            }
            u.status != "active" -> throw Http(403, DISABLED)
            else -> tokens(u)
        }
    }

    private fun refresh(body: JsonObject): MockResponse {
        refreshFailure?.let {
            refreshFailure = null
            throw Http(it, "Refresh failed")
        }
        val u = body.s("refresh_token")?.let(refreshTokens::remove) ?: throw Http(401, "Invalid refresh token")
        if (u.status != "active") throw Http(401, DISABLED)
        return tokens(u)
    }

    private fun link(token: String, kind: String): Link {
        val l = links.find { it.token == token && it.kind == kind } ?: throw Http(404, "Link not found")
        if (l.used || Instant.now().isAfter(l.expiresAt)) throw Http(410, "Link used or expired")
        return l
    }

    private fun preview(l: Link) =
        obj("email" to l.user.email, "full_name" to l.user.fullName, "organization_name" to l.user.org.name)

    private fun accept(l: Link, body: JsonObject): MockResponse {
        val pw = password(body)
        if (l.user.status == "disabled") throw Http(403, DISABLED)
        l.used = true
        l.user.password = pw
        l.user.status = "active"
        return tokens(l.user)
    }

    private fun changePassword(u: User, body: JsonObject): MockResponse {
        val current = u.password ?: throw Http(400, "User has no password")
        if (body.s("current_password") != current) throw Http(401, "Current password is incorrect")
        u.password = password(body, "new_password")
        return noContent()
    }

    private fun invite(me: User, body: JsonObject): MockResponse {
        val email = email(body.need("email"))
        val role = body.need("role").also { if (it !in setOf("admin", "member")) throw Http(422, "invalid role") }
        val name = body.need("full_name")
        if (users.any { it.email == email }) throw Http(409, "Email already registered")
        return json(201, newUser(me.org, email, name, role, null, "invited").read())
    }

    // ── teléfonos y billeteras ──────────────────────────────────────────

    private fun deviceJson(d: Device) = d.json(accounts.count { it.device == d })

    private fun providerJson(p: Provider) = obj(
        "code" to p.code, "display_name" to p.name, "android_package_name" to p.pkg, "is_active" to true,
        "notification_title" to null, "notification_template" to p.template, "color" to p.color,
    )

    private fun register(u: User, body: JsonObject): MockResponse {
        if (u.org.subscriptionStatus != "active") throw Http(402, "Subscription required")
        val label = body.s("device_name")?.trim()?.takeIf { it.isNotEmpty() } ?: "Android"
        if (label.length > 100) throw Http(422, "device_name too long")
        val d = Device(
            uuid(), u.org, u.id, label, body.s("app_version"), body.s("os_version"), "dt_" + rnd(), iso(Instant.now()),
        )
        devices += d
        return json(201, obj("id" to d.id, "label" to d.label, "device_token" to d.token))
    }

    private fun createAccount(u: User, deviceId: String, body: JsonObject): MockResponse {
        val d = devices.find { it.id == deviceId && it.org == u.org && it.revokedAt == null }
            ?: throw Http(404, "Device not paired")
        val p = PROVIDERS.find { it.code == body.s("wallet_provider_code") } ?: throw Http(400, "Wallet provider unavailable")
        val ident = body.s("account_identifier")?.trim()
        if (ident != null && ident.length !in 1..100) throw Http(422, "account_identifier must be 1..100 characters")
        accounts.find { it.provider == p && it.identifier == ident && it.device.org == u.org }?.let {
            throw Http(409, if (it.device == d) "Wallet account already configured on this device"
                else "Wallet account is active on another device")
        }
        val a = Account(uuid(), d, p, ident, body.s("alias")?.trim(), iso(Instant.now()))
        accounts += a
        return json(201, a.json())
    }

    private fun agentSettings(org: Org) = obj("ticket_header" to org.name, "ticket_footer" to null, "paper_width" to 80)

    // ── pagos ───────────────────────────────────────────────────────────

    private fun ingest(d: Device, body: JsonObject): MockResponse {
        val a = accounts.find { it.id == body.s("device_wallet_account_id") && it.device == d }
            ?: throw Http(400, "Wallet account not owned by this device")
        val amount = body.d("amount") ?: throw Http(422, "amount is required")
        val captured = body.need("captured_at").also { timeParam(it) }
        val payer = body.need("payer_name")
        val text = body.s("raw_text").orEmpty()
        val key = body.s("local_id") ?: listOf(a.id, captured, amount, payer, text).joinToString("|")
        payments.find { it.key == key }?.let { return ok(it.json()) }
        val p = Payment(++paymentSeq, key, a, amount, payer, body.s("raw_title").orEmpty(), text, captured, iso(Instant.now()))
        payments += p
        val frame = p.event(++eventSeq).toString()
        lastEvent = d.org to frame
        sockets[d.org]?.forEach { it.send(frame) }
        return json(201, p.json())
    }

    private fun filtered(org: Org, u: HttpUrl, deviceId: String?): List<Payment> {
        val from = timeParam(u.queryParameter("start_date"))
        val to = timeParam(u.queryParameter("end_date"), end = true)
        val wallet = u.queryParameter("wallet_provider_code")
        return payments.filter {
            it.device.org == org && (deviceId == null || it.device.id == deviceId) &&
                (wallet == null || it.account.provider.code == wallet) &&
                (from == null || !it.at.isBefore(from)) && (to == null || !it.at.isAfter(to))
        }.sortedWith(compareByDescending<Payment> { it.at }.thenByDescending { it.id })
    }

    private fun page(list: List<Payment>, u: HttpUrl, limit: Int) = list
        .drop(u.queryParameter("skip")?.toIntOrNull() ?: 0)
        .take(u.queryParameter("limit")?.toIntOrNull() ?: limit)
        .map { it.json() }

    private fun summary(list: List<Payment>) =
        obj("total" to money(list.sumOf { it.amount }), "notifications_count" to list.size, "currency" to "PEN")

    private fun byWallet(list: List<Payment>) = list.groupBy { it.account.provider }.map { (p, l) ->
        obj(
            "wallet_provider_code" to p.code, "wallet_provider_display_name" to p.name,
            "wallet_provider_color" to p.color, "amount" to money(l.sumOf { it.amount }), "count" to l.size,
        )
    }

    private fun dailyTotals(d: Device, u: HttpUrl): List<JsonObject> {
        val zone = runCatching { ZoneId.of(u.queryParameter("tz")) }.getOrElse { throw Http(422, "invalid tz") }
        return filtered(d.org, u, d.id).groupBy { it.at.atZone(zone).toLocalDate().toString() }
            .map { (day, l) -> obj("day" to day, "total" to money(l.sumOf { it.amount }), "count" to l.size) }
    }

    // ── voz y suscripción ───────────────────────────────────────────────

    private fun voice(org: Org) = obj("enabled" to org.voiceEnabled, "voice_id" to null, "volume" to null)

    private fun announce(org: Org, body: JsonObject): MockResponse {
        if (!org.voiceEnabled) return noContent()
        val amount = body.d("amount") ?: throw Http(422, "amount is required")
        val verb = if (body.s("event_type") == "payment_notification.matched") "confirmó" else "te pagó"
        val text = "${body.s("payer_name") ?: "Alguien"} $verb ${"%.2f".format(amount)} soles"
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "audio/wav")
            .setBody(Buffer().write(silentWav(text)))
    }

    private fun subscription(org: Org): Any? {
        val until = org.paidUntil ?: return JsonNull
        return obj(
            "id" to "sub-" + org.id, "plan_id" to PLAN.s("id"), "status" to org.subscriptionStatus,
            "trial_ends_at" to null, "current_period_start" to org.created, "current_period_end" to iso(until),
        )
    }

    private fun createUpgrade(me: User, body: JsonObject): MockResponse {
        if (body.s("plan_code") != PLAN.s("code")) throw Http(400, "Unknown plan")
        val payer = body.s("payer_name")?.trim().orEmpty()
        if (payer.length !in 3..200) throw Http(422, "payer_name must be 3..200 characters")
        if (upgrades.any { it.org == me.org && it.status == "pending" }) throw Http(409, "An upgrade request is pending")
        val up = Upgrade("upg-" + rnd(), me.org, payer, iso(Instant.now()), Instant.now().plusSeconds(upgradeTtlSeconds))
        upgrades += up
        return json(201, up.json())
    }

    // ── websocket de la organización ───────────────────────────────────

    /** Handshake `Sec-WebSocket-Protocol: access_token, <JWT>`: responde el subprotocolo o 401. */
    private fun upgrade(r: RecordedRequest): MockResponse {
        val token = r.getHeader("Sec-WebSocket-Protocol")?.split(',')?.map { it.trim() }
            ?.takeIf { it.firstOrNull() == "access_token" }?.getOrNull(1)
        val org = userOf(token)?.takeIf { it.status == "active" }?.org
            ?: return MockResponse().setResponseCode(401)
        return MockResponse().setHeader("Sec-WebSocket-Protocol", "access_token")
            .withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    locked { sockets.getOrPut(org) { mutableSetOf() } += webSocket }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    forget(webSocket)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
            })
    }

    private fun forget(ws: WebSocket) = locked { sockets.values.forEach { it.remove(ws) } }
}
