package pe.velveno.paymentagent.printing

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.coroutines.flow.first
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead

class ReceiptComposer(context: Context) {

    private val appContext = context.applicationContext

    // The persisted ticket config and wallet-provider names.
    private val dataStore = appContext.receiptConfigDataStore

    /**
     * Refresh the locally cached ticket context from the backend.
     *
     * Two credential sources:
     *  1. A device token in the session store — the device API's agent config and
     *     wallet providers.
     *  2. Otherwise, a signed-in user — the user API's agent settings and wallet providers.
     *
     * With neither, or on any failure, the cache is kept.
     */
    suspend fun refresh() {
        val container = AppContainer.get()
        val api = container.apiClientFactory
        val token = container.sessionStore.getDeviceTokenBlocking()
        if (!token.isNullOrBlank()) {
            val device = api.deviceApi()
            // Each call is caught on its own, so a failed config fetch still lets the wallet names
            // refresh.
            runCatching { device.getAgentConfig() }
                .onSuccess {
                    storeTicketConfig(it.ticket_header, it.ticket_footer, it.paper_width)
                }
                .onFailure { e ->
                    Log.w(TAG, "Could not refresh ticket config; keeping the cached one", e)
                }
            runCatching { device.getWalletProviders() }
                .onSuccess { storeProviders(it) }
                .onFailure { e ->
                    Log.w(TAG, "Could not refresh wallet names; keeping the cached ones", e)
                }
            // With a device token the user session is never tried, even when both device calls
            // failed.
            return
        }

        // No device token — fall back to a signed-in user, if any.
        val snapshot = api.userSessionStore.snapshot.value
        if (!snapshot.hasUserSession) {
            Log.i(TAG, "No credential to refresh the ticket context with; keeping the cached one")
            return
        }
        val user = api.userApi()
        runCatching { user.getAgentSettings() }
            .onSuccess {
                // A missing header is passed on as empty.
                storeTicketConfig(it.ticket_header.orEmpty(), it.ticket_footer, it.paper_width)
            }
            .onFailure { e ->
                Log.w(TAG, "Could not refresh org ticket settings; keeping the cached ones", e)
            }
        runCatching { user.getWalletProviders() }
            .onSuccess { storeProviders(it) }
            .onFailure { e ->
                Log.w(TAG, "Could not refresh wallet names; keeping the cached ones", e)
            }
    }

    internal suspend fun storeTicketConfig(header: String?, footer: String?, paperWidth: Int) {
        // A null header is stored as empty, which compose treats as unset and replaces with the
        // fallback header.
        dataStore.edit(ReceiptComposerStoreTicketConfigClosure2(header.orEmpty(), footer, paperWidth))
    }

    /**
     * The wallet providers flattened as "code=display_name" lines, so [walletLabel]
     * can resolve a provider code to its display name.
     */
    internal suspend fun storeProviders(providers: List<WalletProviderRead>) {
        val flat = providers.joinToString("\n") { "${it.code}=${it.display_name}" }
        // The whole list is replaced; an empty list stores an empty string, so every code then
        // falls back to capitalization.
        dataStore.edit(ReceiptComposerStoreProvidersClosure2(flat))
    }

    /**
     * The paper width used to size a ticket: the bound printer's width when one is
     * supplied, else the configured width, else 80.
     */
    suspend fun paperWidthMm(binding: PrinterBinding?): Int {
        if (binding != null) return binding.paperWidthMm
        // The width is stored as text; a missing or non-numeric value falls back to the default.
        return ReceiptComposerPaperWidthMmInlinedMapClosure(dataStore.data).first()?.toIntOrNull() ?: DEFAULT_PAPER_WIDTH
    }

    suspend fun compose(notification: NotificationRead, isReprint: Boolean = false): TicketData {
        // One snapshot is read so header, footer and providers come from the same stored state.
        val prefs = dataStore.data.first()
        // Any status other than "matched", including null, prints as received.
        val title = if (notification.match_status == "matched") "PAGO CONCILIADO"
        else "PAGO RECIBIDO"
        return TicketData(
            title = title,
            amount = BigDecimal.valueOf(notification.amount),
            payerName = notification.payer_name.ifBlank { "-" },
            walletLabel = walletLabel(notification, prefs[KEY_PROVIDERS]),
            occurredAt = parseCapturedAt(notification.captured_at),
            reference = "#" + notification.id,
            header = prefs[KEY_HEADER]?.takeIf { it.isNotBlank() } ?: FALLBACK_HEADER,
            footer = prefs[KEY_FOOTER]?.takeIf { it.isNotBlank() },
            isReprint = isReprint,
        )
    }

    /**
     * The wallet line: the notification's display name first, then the provider code
     * (from the notification, else from its cached wallet account) resolved through the
     * cached providers, else the code capitalized; the generic fallback when there is
     * no code.
     */
    private fun walletLabel(notification: NotificationRead, cachedProviders: String?): String {
        notification.wallet_provider_display_name?.takeIf { it.isNotBlank() }?.let { return it }

        // Only a null code triggers the account lookup; a blank code skips it and gets the generic
        // fallback.
        val code = notification.wallet_provider_code
            ?: AppContainer.get().walletAccountRepository.cached
                .firstOrNull { it.id == notification.device_wallet_account_id }
                ?.wallet_provider_code

        if (code.isNullOrBlank()) return FALLBACK_WALLET

        cachedProviders?.lineSequence()?.forEach { line ->
            val sep = line.indexOf('=')
            // Lookup uses the text before the first '=', so a display name may itself contain '=';
            // a line with no '=' or with nothing before it never matches.
            if (sep > 0 && line.substring(0, sep) == code) {
                // A listed code with a blank name gets the generic fallback, not the capitalized
                // code.
                return line.substring(sep + 1).ifBlank { FALLBACK_WALLET }
            }
        }
        // An unlisted code is shown as-is with its first letter uppercased, e.g. "abc" becomes
        // "Abc".
        return code.replaceFirstChar { it.uppercase() }
    }

    /**
     * Parses captured_at as an offset date-time converted to the system zone, else as a
     * local date-time; unparseable input falls back to now().
     */
    private fun parseCapturedAt(raw: String): LocalDateTime =
        try {
            // A timestamp with an offset is shown in device-local time; one without an offset
            // fails here and is parsed as-is below.
            OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        } catch (_: DateTimeParseException) {
            try {
                LocalDateTime.parse(raw)
            } catch (e: DateTimeParseException) {
                Log.w(TAG, "Unparseable captured_at '$raw'; stamping the receipt with now", e)
                // The receipt then shows print time, not capture time.
                LocalDateTime.now()
            }
        }

    internal companion object {
        const val TAG = "ReceiptComposer"

        // Fallbacks used when nothing is configured.
        const val FALLBACK_HEADER = "VelveNo"
        const val FALLBACK_WALLET = "Billetera"

        val KEY_HEADER = stringPreferencesKey("ticket_header")
        val KEY_FOOTER = stringPreferencesKey("ticket_footer")
        internal val KEY_WIDTH = stringPreferencesKey("paper_width")
        val KEY_PROVIDERS = stringPreferencesKey("wallet_providers")
    }
}
