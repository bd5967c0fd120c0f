package pe.velveno.paymentagent.ui.screens.settings

// --- Dialogos ---

enum class SettingsDialog { LOGOUT, STOP_CAPTURING }
