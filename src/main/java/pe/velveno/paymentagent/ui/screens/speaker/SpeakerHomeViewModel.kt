package pe.velveno.paymentagent.ui.screens.speaker

private const val RECENT_NOTIFICATIONS_LIMIT = 10
