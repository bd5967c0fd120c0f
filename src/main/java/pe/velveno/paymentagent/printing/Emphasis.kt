/*
 * Line styles; EscPos prints BOLD as bold, BIG as double height.
 */
package pe.velveno.paymentagent.printing

enum class Emphasis { NORMAL, BOLD, BIG }
