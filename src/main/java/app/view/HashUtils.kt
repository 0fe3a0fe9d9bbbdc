/*
 * Gathers small stateless helpers. One moves a view into or out of a container and sets its
 * visibility. Others mix integers into hashes by adding and then multiplying or rotating,
 * concatenate strings in a fixed order, and choose a release call from a runtime type. The rest
 * turn state, network type and stage codes into names. Nothing is kept between calls, and most
 * helpers are inline.
 */
package app.view

import android.database.Cursor
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.content.res.TypedArray
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.F_2
import androidx.fragment.app.e0_2
import androidx.media3.common.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import ordinals.VisibilityIndex
import bits.BitMixer

/**
 * VisibilityIndex.indexOf maps operation to a branch index from 0 to 3, and any other index leaves
 * the view unchanged. Index 0 detaches the view from its parent, 1 attaches it and shows it, 2
 * sets GONE and 3 sets INVISIBLE.
 */
inline fun applyVisibility(operation: Int, view: View, container: ViewGroup) {
    when (VisibilityIndex.indexOf(operation)) {
        0 -> {
            val viewGroup = view.parent as? ViewGroup
            if (viewGroup != null) {
                if (e0_2.J(2)) {
                    view.toString()
                    viewGroup.toString()
                }
                viewGroup.removeView(view)
            }
        }
        1 -> {
            if (e0_2.J(2)) {
                view.toString()
            }
            // The view is added only when it has no parent, because addView rejects a child that
            // already has one. A view still inside another parent is shown there, and container is
            // left unchanged.
            if ((view.parent as? ViewGroup) == null) {
                if (e0_2.J(2)) {
                    view.toString()
                    container.toString()
                }
                container.addView(view)
            }
            view.visibility = View.VISIBLE
        }
        2 -> {
            if (e0_2.J(2)) {
                view.toString()
            }
            view.visibility = View.GONE
        }
        3 -> {
            if (e0_2.J(2)) {
                view.toString()
            }
            view.visibility = View.INVISIBLE
        }
    }
}

/**
 * Int arithmetic wraps on overflow. For example, combineHash(2, 3, 31) = (2 + 3) * 31 = 155.
 */
inline fun combineHash(h1: Int, h2: Int, multiplier: Int) = (h1 + h2) * multiplier
/**
 * The Long is folded with Long.hashCode, so hashLong(5L, 1, 31) = (5 + 1) * 31 = 186.
 */
inline fun hashLong(value: Long, h1: Int, multiplier: Int) = (value.hashCode() + h1) * multiplier
/**
 * 3, 4 and 6 are the codes that stateName names SUCCEEDED, FAILED and CANCELLED.
 */
inline fun isTerminalState(state: Int) = state == 3 || state == 4 || state == 6
/**
 * The three inputs are summed before BitMixer.mix sees them, so swapping h1, h2 and u gives the
 * same result.
 */
inline fun mixHash(h1: Int, h2: Int, u: Int, r: Int) = BitMixer.mix(h1 + h2 + u, r)
inline fun hashWithString(h1: Int, multiplier: Int, value: String) = (h1 + value.hashCode()) * multiplier
/**
 * Additive operators bind tighter than infix shifts, so this rotates h1 + h2 + u left by r bits
 * and then adds s. For example, a sum of 1 with r = 4 gives (1 ushr 28) or (1 shl 4) = 16, then 16
 * + s. Only the low five bits of a shift count are used, so r = 0 returns the sum itself.
 */
inline fun rotateHash(h1: Int, h2: Int, u: Int, r: Int, s: Int) = ((h1 + h2 + u ushr 32 - r) or (h1 + h2 + u shl r)) + s
inline fun appendLongAndString(builder: StringBuilder, size: Long, ext: String) = builder.append(size).append(ext).toString()
/**
 * Returns the StringBuilder rather than a String so callers can keep appending. For example,
 * newBuilderWithInt(3, "a", "b") holds "a3b".
 */
inline fun newBuilderWithInt(size: Int, a: String, b: String) = StringBuilder(a).append(size).append(b)
inline fun concatStrings(s1: String, s2: String): String = StringBuilder(s1).append(s2).toString()
inline fun concatFragment(s1: String, fragment: F_2, s2: String) = StringBuilder(s1).append(fragment).append(s2).toString()

/**
 * The message is action immediately followed by the count, so action "wrote " with 3 gives "wrote
 * 3".
 */
fun logWarning(recordsWritten: Int, action: String, tag: String) =
    Log.w(tag, StringBuilder(action).append(recordsWritten).toString())

inline fun concatClass(a: String, aClass: Class<*>, b: String) = StringBuilder(a).append(aClass).append(b).toString()
inline fun concatIntAndString(i: Int, suffix: String) = i.toString() + suffix
/**
 * Codes outside 1 to 6, including 0, return the four-letter text "null", not a null reference.
 */
inline fun networkTypeName(networkType: Int) = when (networkType) {
    1 -> "NOT_REQUIRED"
    2 -> "CONNECTED"
    3 -> "UNMETERED"
    4 -> "NOT_ROAMING"
    5 -> "METERED"
    6 -> "TEMPORARILY_UNMETERED"
    else -> "null"
}

/**
 * The Int goes between the two strings: concatIntStrings(5, "[", "]") gives "[5]".
 */
inline fun concatIntStrings(a: Int, b: String, c: String) = StringBuilder(b).append(a).append(c).toString()
/**
 * Parts are appended in the order a, b, d, c, not in parameter order. For example,
 * concatWithInts(1, 2, "x", "y") gives "x1y2".
 */
inline fun concatWithInts(b: Int, c: Int, a: String, d: String) = StringBuilder(a).append(b).append(d).append(c).toString()
inline fun concatThree(a: String, b: String, c: String) = StringBuilder(a).append(b).append(c).toString()
inline fun concatMixed(a: String, b: Int, c: String, d: Int, e: String) = StringBuilder(a).append(b).append(c).append(d).append(e).toString()

// Any non-null value is rejected as a failed cast.
fun requireNullCast(value: Any?) {
    if (value != null) {
        throw ClassCastException()
    }
}

inline fun sumInts(a: Int, b: Int, c: Int, d: Int) = a + b + c + d
inline fun newBuilderFromParts(a: String, b: String, c: String, d: String, e: String) = StringBuilder(a).append(b).append(c).append(d).append(e)

/**
 * The first matching branch picks the release call, so anything that is AutoCloseable is closed
 * there even if a later branch would also match. A type that matches no branch throws
 * IllegalArgumentException.
 */
fun Cursor.closeResource() {
    return when (val resource: Any = this) {
        is AutoCloseable -> resource.close()
        is ExecutorService -> {
            // The common ForkJoinPool counts as already terminated and is never shut down. A pool
            // that has already terminated also skips shutdown.
            var terminated = resource === ForkJoinPool.commonPool() || resource.isTerminated
            if (!terminated) {
                resource.shutdown()
                var interrupted = false
                // Waits in one-day slices until the pool terminates. The first interrupt switches
                // to shutdownNow; later interrupts are swallowed and the wait continues.
                while (!terminated) {
                    try {
                        terminated = resource.awaitTermination(1L, TimeUnit.DAYS)
                    } catch (e: InterruptedException) {
                        if (!interrupted) {
                            resource.shutdownNow()
                            interrupted = true
                        }
                    }
                }
                // Catching InterruptedException cleared the thread's flag. It is set again here
                // after termination so callers can still see the interrupt.
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }
        is TypedArray -> resource.recycle()
        is MediaMetadataRetriever -> resource.release()
        is MediaDrm -> resource.release()
        else -> throw IllegalArgumentException()
    }
}
/**
 * As in networkTypeName, any code outside 1 to 6 yields the text "null".
 */
inline fun stateName(state: Int) = when (state) {
    1 -> "ENQUEUED"
    2 -> "RUNNING"
    3 -> "SUCCEEDED"
    4 -> "FAILED"
    5 -> "BLOCKED"
    6 -> "CANCELLED"
    else -> "null"
}

/**
 * The same fallback applies here, so stage 0 or 7 gives "null".
 */
inline fun stageName(stage: Int) = when (stage) {
    1 -> "INITIALIZE"
    2 -> "RESOURCE_CACHE"
    3 -> "DATA_CACHE"
    4 -> "SOURCE"
    5 -> "ENCODE"
    6 -> "FINISHED"
    else -> "null"
}
