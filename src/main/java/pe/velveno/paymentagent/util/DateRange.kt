package pe.velveno.paymentagent.util

/** Rango de fechas ISO-8601 con desfase (`start_date`/`end_date`); null = sin límite. */
data class DateRange(val startDate: String?, val endDate: String?)
