// Doble de prueba del servidor VelveNo (solo para tests): el estado en memoria
// (organizaciones, usuarios, teléfonos, cuentas de billetera, pagos, enlaces, pedidos de upgrade)
// y su forma JSON, con los nombres snake_case de los DTO de la app.
package pe.velveno.paymentagent.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** [template]: la plantilla del texto de su notificación de pago (`ParserRegistry`), si se conoce. */
internal class Provider(val code: String, val name: String, val pkg: String, val color: String, val template: String? = null)

internal val PROVIDERS = listOf(
    Provider("yape", "Yape", "com.bcp.innovacxion.yapeapp", "#742284", "{nombre} te envió un pago por S/ {monto}"),
    Provider("plin", "Plin", "pe.com.interbank.mobilebanking", "#00B5E2"),
)

/** El único plan del doble (PlanRead). */
internal val PLAN = obj(
    "id" to "plan-pro", "code" to "pro", "name" to "Plan Pro", "price_amount" to 30.0,
    "price_currency" to "PEN", "billing_interval" to "month", "trial_period_days" to 0, "is_active" to true,
)

internal class Org(val id: String, var name: String, val created: String) {
    val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + "-" + id.take(6)
    var paidUntil: Instant? = null
    var voiceEnabled = true
    val subscriptionStatus get() = if (paidUntil?.isAfter(Instant.now()) == true) "active" else "none"

    fun json() = obj(
        "id" to id, "name" to name, "slug" to slug, "status" to "active",
        "is_platform_account" to false, "created_at" to created, "updated_at" to created,
    )
}

/** [status]: `active`, `invited` (invitación pendiente, sin contraseña) o `disabled`. */
internal class User(
    val id: String, val org: Org, val email: String, var fullName: String, val role: String,
    var password: String?, var status: String, val created: String,
) {
    fun me() = obj(
        "id" to id, "email" to email, "full_name" to fullName, "role" to role, "status" to status,
        "organization_id" to org.id, "organization_name" to org.name,
        "subscription_status" to org.subscriptionStatus, "has_password" to (password != null),
    )

    fun read() = obj(
        "id" to id, "email" to email, "full_name" to fullName, "role" to role, "status" to status,
        "organization_id" to org.id, "created_at" to created, "updated_at" to created,
    )
}

internal class Device(
    val id: String, val org: Org, val userId: String, val label: String, val appVersion: String?,
    val osVersion: String?, val token: String, val created: String,
) {
    var revokedAt: String? = null
    var heartbeatAt: String? = null
    var connection: String? = null
    var heartbeat: JsonObject? = null

    fun json(activeAccounts: Int) = obj(
        "id" to id, "organization_id" to org.id, "registered_by_user_id" to userId, "label" to label,
        "platform" to "android", "app_version" to appVersion, "os_version" to osVersion,
        "status" to if (revokedAt == null) "active" else "revoked",
        "last_heartbeat_at" to heartbeatAt, "last_connection_status" to connection,
        "activated_at" to created, "revoked_at" to revokedAt, "created_at" to created, "updated_at" to created,
        "organization_name" to org.name, "organization_printing_device_label" to null,
        "active_wallet_account_count" to activeAccounts,
    )
}

internal class Account(
    val id: String, val device: Device, val provider: Provider, val identifier: String?,
    val alias: String?, val created: String,
) {
    /** DeviceWalletAccountRead; con [withPackage] es DeviceWalletAccountWithPackage. */
    fun json(withPackage: Boolean = false) = obj(
        "id" to id, "device_id" to device.id, "wallet_provider_code" to provider.code,
        "account_identifier" to identifier, "alias" to alias, "status" to "active",
        "enabled_at" to created, "disabled_at" to null, "created_at" to created, "updated_at" to created,
    ).let { base ->
        if (!withPackage) base else obj(
            *base.entries.map { it.key to it.value }.toTypedArray(),
            "android_package_name" to provider.pkg, "notification_title" to null, "notification_template" to provider.template,
        )
    }
}

internal class Payment(
    val id: Long, val key: String, val account: Account, val amount: Double, val payer: String,
    val title: String, val text: String, val capturedAt: String, val receivedAt: String,
) {
    val device get() = account.device
    val at: Instant = runCatching { timeParam(capturedAt) }.getOrNull() ?: Instant.parse(receivedAt)

    /** NotificationRead. */
    fun json() = obj(
        "id" to id, "organization_id" to device.org.id, "device_id" to device.id,
        "device_wallet_account_id" to account.id, "amount" to amount, "payer_name" to payer,
        "raw_title" to title, "raw_text" to text, "captured_at" to capturedAt, "received_at" to receivedAt,
        "match_status" to "unmatched", "pending_payment_id" to null, "match_similarity_score" to null,
        "created_at" to receivedAt, "wallet_provider_code" to account.provider.code,
        "wallet_provider_display_name" to account.provider.name,
        "wallet_provider_color" to account.provider.color, "device_label" to device.label,
    )

    /** Frame del websocket de la organización, tal como lo lee `OrgEventMapper`. */
    fun event(eventId: Long) = obj(
        "type" to "webhook_event", "id" to eventId, "event_type" to "payment_notification.received",
        "organization_id" to device.org.id, "created_at" to receivedAt,
        "payload" to obj(
            "notification_id" to id, "amount" to amount, "payer_name" to payer, "device_id" to device.id,
            "device_wallet_account_id" to account.id, "captured_at" to capturedAt,
            "match_status" to "unmatched", "pending_payment_id" to null,
            "wallet_provider_code" to account.provider.code,
            "wallet_provider_display_name" to account.provider.name,
            "wallet_provider_color" to account.provider.color, "device_label" to device.label,
        ),
    )
}

/** Enlace de un solo uso: invitación (`invite`) o restablecimiento de contraseña (`reset`). */
internal class Link(val token: String, val kind: String, val user: User, val expiresAt: Instant) {
    var used = false
}

internal class Upgrade(
    val id: String, val org: Org, val payer: String, val created: String, val expiresAt: Instant,
) {
    var matchedAt: String? = null
    val status
        get() = when {
            matchedAt != null -> "matched"
            Instant.now().isAfter(expiresAt) -> "expired"
            else -> "pending"
        }

    /** SubscriptionUpgradeRequestRead. */
    fun json() = obj(
        "id" to id, "status" to status, "plan_code" to PLAN.s("code"), "payer_name" to payer,
        "amount" to PLAN.d("price_amount"), "currency" to PLAN.s("price_currency"),
        "expires_at" to iso(expiresAt), "matched_at" to matchedAt, "payment_qr_url" to null, "created_at" to created,
    )
}
