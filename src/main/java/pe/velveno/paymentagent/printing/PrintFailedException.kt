/*
 * Exception type holding a message and an optional underlying cause.
 */
package pe.velveno.paymentagent.printing

class PrintFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)
