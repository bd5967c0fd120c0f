/*
 * Lists the history date ranges, each with its Spanish display label.
 */
package pe.velveno.paymentagent.ui.screens.history

enum class HistoryDateFilter(val label: String) {
	TODAY("Hoy"),
	YESTERDAY("Ayer"),
	LAST_SEVEN_DAYS("7 días"),
	CURRENT_MONTH("Mes"),
	CUSTOM_DAY("Fecha"),
}
