package pe.velveno.paymentagent.ui.components

/** Semantic roles for status chips/pills, independent of UI so rules stay Android-free. The UI maps
 * each to the theme's fixed colour pairs ([StatusChip]). */
enum class StatusTone { POSITIVE, NEUTRAL, NEGATIVE, AMBER, INFO }
