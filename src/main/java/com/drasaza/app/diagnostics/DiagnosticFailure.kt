/*
 * Turns a throwable and up to four links of its cause chain into one line, each entry giving
 * index, class name and at most sixteen stack frames.
 */
package com.drasaza.app.diagnostics

object DiagnosticFailure {
    private const val MAX_CAUSES = 4
    private const val MAX_LINES_PER_CAUSE = 16

    private fun unwrapCause(error: Throwable): Throwable? = error.cause

    private fun describeCause(index: Int, cause: Throwable): String {
        // An empty stack trace yields an empty stack field.
        val stack = cause.stackTrace
            .asSequence()
            .take(MAX_LINES_PER_CAUSE)
            .joinToString(" | ")
        return "cause=$index type=${cause.javaClass.name} stack=$stack"
    }

    // Walks the cause chain, describing at most MAX_CAUSES throwables.
    fun describe(error: Throwable): String = buildList {
        var current: Throwable? = error
        var index = 0
        // The MAX_CAUSES cap also ends the loop on a cyclic cause chain.
        while (current != null && index < MAX_CAUSES) {
            add(describeCause(index, current))
            current = unwrapCause(current)
            index++
        }
    }.joinToString(" ; ")
}
