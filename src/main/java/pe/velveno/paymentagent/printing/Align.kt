/*
 * Horizontal alignment choices a ticket line can be printed with.
 */
package pe.velveno.paymentagent.printing

enum class Align { LEFT, CENTER }
