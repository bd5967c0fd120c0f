/*
 * Keeps the user session in encrypted shared preferences and mirrors most of it in an immutable
 * Snapshot exposed as a StateFlow. Every setter goes through write, which commits synchronously
 * and then rebuilds the snapshot by re-reading all keys. Profile, phone mode and voice override
 * are read from the snapshot. Tokens, the autostart flag and the upgrade request id are read from
 * preferences directly. The companion's get hands out the single instance.
 */
package pe.velveno.paymentagent.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import pe.velveno.paymentagent.data.remote.dto.UserMeResponse

/**
 * Sesión del usuario en este teléfono: tokens, perfil cacheado, modo del teléfono y banderas
 * locales. Las lecturas son bloqueantes (interceptor de OkHttp, Authenticator,
 * Application.onCreate); cada escritura actualiza [snapshot] en el acto.
 * Una sola instancia por proceso: [get] y `ApiClientFactory.userSessionStore` son la misma.
 */
class UserSessionStore private constructor(context: Context) : UserTokenStore {

    /**
     * Both keys and values are encrypted under an AES256-GCM master key; only the application
     * context is used, and the constructor's context is not kept as a field.
     */
    private val prefs: SharedPreferences = run {
        val appContext = context.applicationContext
        val masterKey = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(appContext, "velveno_user_session", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    /**
     * ignoreUnknownKeys lets the stored profile JSON still decode when it holds keys that
     * UserMeResponse does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Must stay declared after prefs and json: property initializers run top to bottom, and read()
     * uses both.
     */
    private val state = MutableStateFlow(read())

    val snapshot: StateFlow<Snapshot> = state.asStateFlow()

    data class Profile(
        val id: String,
        val email: String,
        val fullName: String,
        val role: String,
        val status: String,
        val organizationId: String,
        val organizationName: String,
        val subscriptionStatus: String?,
        val hasPassword: Boolean,
    ) {
        // Only the exact lowercase strings owner and admin qualify; any other role or casing gives
        // false.
        fun isOwnerOrAdmin(): Boolean = role == "owner" || role == "admin"
    }

    data class Snapshot(
        val hasUserSession: Boolean,
        val profile: Profile?,
        val phoneMode: PhoneMode?,
        val onboardingSeen: Boolean,
        val speakerEnabled: Boolean,
        val sessionEndedReason: String?,
        val voiceOverrideOnThisPhone: Boolean,
    ) {
        fun isSessionExpired(): Boolean = UserSessionRules.isSessionExpired(profile != null, hasUserSession)
    }

    /** El token de acceso y su vencimiento, con los que el vocero abre su websocket. */
    data class Tokens(val access: String, val accessExpiresAtMillis: Long)

    // ── tokens ──

    override fun getAccessTokenBlocking(): String? = prefs.getString(KEY_ACCESS, null)

    override fun getRefreshTokenBlocking(): String? = prefs.getString(KEY_REFRESH, null)

    override fun getAccessExpiresAtBlocking(): Long = prefs.getLong(KEY_ACCESS_EXPIRES_AT, 0L)

    /**
     * Null when the access token is absent or blank; otherwise the token is paired with the stored
     * expiry, which is 0 when none was saved.
     */
    fun getTokensBlocking(): Tokens? = getAccessTokenBlocking()?.takeIf { it.isNotBlank() }?.let { Tokens(it, getAccessExpiresAtBlocking()) }

    /**
     * A null token removes its key, since SharedPreferences treats putString with null as a
     * removal. The expiry is derived from the new access token at the current time, or reset to 0
     * when there is none. Any session-ended reason is dropped.
     */
    override fun setTokens(access: String?, refresh: String?) = write {
        putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh)
            .putLong(KEY_ACCESS_EXPIRES_AT, access?.let { UserSessionRules.accessExpiresAt(it, System.currentTimeMillis()) } ?: 0L)
            .remove(KEY_SESSION_ENDED)
    }

    /** Borra los tokens y conserva el perfil (la pantalla de sesión vencida rellena el correo). */
    override fun clearTokens() = write { remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_ACCESS_EXPIRES_AT) }

    /**
     * Records only the reason and leaves the tokens untouched; the next setTokens clears it again.
     */
    override fun markSessionEnded(reason: String) = write { putString(KEY_SESSION_ENDED, reason) }

    /** Cierre de sesión: borra la sesión y su estado; se conservan las marcas propias del teléfono. */
    fun clearAll() = write {
        // Phone mode, onboarding, speaker and autostart flags are not listed, so they survive
        // logout; the fold chains one remove per key on the same editor.
        listOf(KEY_ACCESS, KEY_REFRESH, KEY_ACCESS_EXPIRES_AT, KEY_PROFILE, KEY_SESSION_ENDED, KEY_OPEN_UPGRADE_REQUEST, KEY_VOICE_OVERRIDE)
            .fold(this) { editor, key -> editor.remove(key) }
    }

    // ── perfil ──

    @get:JvmName("profileValue")
    val profile: Profile? get() = state.value.profile

    /**
     * The JvmName on the profile getter keeps it from clashing with this function's JVM signature;
     * phoneMode does the same for its getter and setter.
     */
    fun getProfile(): Profile? = profile

    fun setProfile(me: UserMeResponse) = write { putString(KEY_PROFILE, json.encodeToString(UserMeResponse.serializer(), me)) }

    // ── modo del teléfono y banderas locales ──

    @get:JvmName("phoneModeValue")
    @set:JvmName("phoneModeValue")
    var phoneMode: PhoneMode?
        get() = state.value.phoneMode
        set(value) = write { putString(KEY_PHONE_MODE, value?.name) }

    fun getPhoneMode(): PhoneMode? = phoneMode

    /**
     * Same as assigning phoneMode; null removes the stored key, so the snapshot then reads null.
     */
    fun setPhoneMode(mode: PhoneMode?) {
        phoneMode = mode
    }

    fun setOnboardingSeen() = write { putBoolean(KEY_ONBOARDING_SEEN, true) }

    val isAutostartReviewed: Boolean get() = prefs.getBoolean(KEY_AUTOSTART_REVIEWED, false)

    fun setAutostartReviewed(reviewed: Boolean) = write { putBoolean(KEY_AUTOSTART_REVIEWED, reviewed) }

    fun setSpeakerEnabled(enabled: Boolean) = write { putBoolean(KEY_SPEAKER_ENABLED, enabled) }

    fun setVoiceOverrideOnThisPhone(on: Boolean) = write { putBoolean(KEY_VOICE_OVERRIDE, on) }

    fun isVoiceOverrideOnThisPhone(): Boolean = state.value.voiceOverrideOnThisPhone

    fun setOpenUpgradeRequestId(id: String?) = write { putString(KEY_OPEN_UPGRADE_REQUEST, id) }

    fun getOpenUpgradeRequestId(): String? = prefs.getString(KEY_OPEN_UPGRADE_REQUEST, null)

    /**
     * The lambda runs as an extension on the editor, so prefs.edit().edit() applies the caller's
     * changes before commit writes them. Holding the lock across commit and read() keeps
     * concurrent writes from publishing snapshots out of order.
     */
    private fun write(edit: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        synchronized(this) {
            prefs.edit().edit().commit()
            state.value = read()
        }
    }

    /**
     * A profile that fails to decode, or a phone mode name not in PhoneMode, becomes null instead
     * of throwing. When never written, speaker defaults to on and the other flags default to off.
     */
    private fun read(): Snapshot = Snapshot(
        hasUserSession = UserSessionRules.hasUserSession(!prefs.getString(KEY_ACCESS, null).isNullOrBlank()),
        profile = prefs.getString(KEY_PROFILE, null)
            ?.let { runCatching { json.decodeFromString(UserMeResponse.serializer(), it) }.getOrNull() }
            ?.let { Profile(it.id, it.email, it.full_name, it.role, it.status, it.organization_id, it.organization_name, it.subscription_status, it.has_password) },
        phoneMode = prefs.getString(KEY_PHONE_MODE, null)?.let { runCatching { PhoneMode.valueOf(it) }.getOrNull() },
        onboardingSeen = prefs.getBoolean(KEY_ONBOARDING_SEEN, false),
        speakerEnabled = prefs.getBoolean(KEY_SPEAKER_ENABLED, true),
        sessionEndedReason = prefs.getString(KEY_SESSION_ENDED, null),
        voiceOverrideOnThisPhone = prefs.getBoolean(KEY_VOICE_OVERRIDE, false),
    )

    companion object {
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"
        private const val KEY_PROFILE = "profile_json"
        private const val KEY_PHONE_MODE = "phone_mode"
        private const val KEY_ONBOARDING_SEEN = "onboarding_seen"
        private const val KEY_AUTOSTART_REVIEWED = "autostart_reviewed"
        private const val KEY_SPEAKER_ENABLED = "speaker_enabled"
        private const val KEY_SESSION_ENDED = "session_ended_reason"
        private const val KEY_VOICE_OVERRIDE = "voice_override_on_this_phone"
        private const val KEY_OPEN_UPGRADE_REQUEST = "open_upgrade_request_id"

        // Volatile lets the unlocked first check in get see an instance published by another
        // thread; the second check inside the lock stops two threads from each building one.
        @Volatile
        private var instance: UserSessionStore? = null

        fun get(context: Context): UserSessionStore =
            instance ?: synchronized(this) { instance ?: UserSessionStore(context).also { instance = it } }
    }
}
