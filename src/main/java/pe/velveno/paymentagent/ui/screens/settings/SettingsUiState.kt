/*
 * Holds the whole settings screen as one immutable value. Every field has a default, so a fresh
 * instance starts loading, with no device, dialog or wallet accounts, and with the version name
 * from the build configuration.
 */
package pe.velveno.paymentagent.ui.screens.settings

import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.data.remote.dto.DeviceRead
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountWithPackage
import pe.velveno.paymentagent.data.repository.SubscriptionRules

/**
 * As a data class, it is updated by copying with only the changed fields.
 * voiceAnnouncementsOrgEnabled is nullable and starts null, while the voiceAnnouncementsEnabled
 * flag starts true.
 */
data class SettingsUiState(
    val baseUrl: String = "",
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val validationError: String? = null,
    val savedConfirmation: Boolean = false,
    val advancedMode: Boolean = false,
    val voiceAnnouncementsEnabled: Boolean = true,
    val voiceAnnouncementsOrgEnabled: Boolean? = null,
    val hasDeviceToken: Boolean = false,
    val deviceId: String? = null,
    val deviceLabel: String? = null,
    val device: DeviceRead? = null,
    val walletAccounts: List<DeviceWalletAccountWithPackage> = emptyList(),
    val walletAccountsUnavailable: Boolean = false,
    val subscriptionBadge: SubscriptionRules.Badge? = null,
    val orgVoice: OrgVoiceLine = OrgVoiceLine.Loading,
    val dialog: SettingsDialog? = null,
    val isSigningOut: Boolean = false,
    /** When true, show the add wallet account entry. */
    val showAddWalletAccount: Boolean = false,
    val appVersion: String = BuildConfig.VERSION_NAME,
)
