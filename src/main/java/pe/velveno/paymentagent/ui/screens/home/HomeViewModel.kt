package pe.velveno.paymentagent.ui.screens.home

private const val RECENT_NOTIFICATIONS_LIMIT = 10
