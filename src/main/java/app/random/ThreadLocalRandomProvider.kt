/*
 * Gives each thread its own lazily created Random, read through random.
 */
package app.random

import java.util.Random

class ThreadLocalRandomProvider : RandomSource() {
    val randomLocal = ThreadLocal.withInitial<Random> { Random() }
    override val random: Random get() = randomLocal.get()
}
