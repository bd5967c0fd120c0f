/*
 * Handles a click on a date filter chip: the custom-day chip asks for a date to be picked, and
 * every other chip selects its own filter directly.
 */
package pe.velveno.paymentagent.ui.screens.speaker

internal class DateChipClick(
    private val isCustom: Boolean,
    private val onPickDate: () -> Unit,
    private val onDateSelected: (OrgHistoryDateFilter) -> Unit,
    private val filter: OrgHistoryDateFilter,
) : () -> Unit {
    override fun invoke() {
        if (isCustom) {
            onPickDate()
        } else {
            onDateSelected(filter)
        }
    }
}
