/*
 * Three states: still loading, loaded with text and enabled flag, or unavailable.
 */
package pe.velveno.paymentagent.ui.screens.settings

sealed interface OrgVoiceLine {
    object Loading : OrgVoiceLine
    data class Loaded(val text: String, val enabled: Boolean) : OrgVoiceLine
    object Unavailable : OrgVoiceLine
}
