/*
 * Wraps one set of arguments as a Runnable so the work can run later, on whatever thread runs it.
 * The public constructors fill in the fields and pick a mode. The run method then casts the
 * untyped target and payload to the types that mode expects, and hands everything to one of three
 * static calls on LocalSourceAccess.
 */
package app.storage.task

import android.os.CancellationSignal
import com.drasaza.app.storage.LocalSourceAccess
import io.flutter.plugin.common.MethodChannel
import source.SourceParams
import kotlin.jvm.internal.o_2
import functions.OneArgFunction

class LocalSourceTask private constructor(
    @JvmField val signal: CancellationSignal,
    @JvmField val target: Any,
    @JvmField val access: LocalSourceAccess,
    @JvmField val payload: Any?,
    @JvmField val ref: o_2<CancellationSignal?>,
    @JvmField val result: MethodChannel.Result,
    @JvmField val mode: Int
) : Runnable {

    /**
     * Fixes mode to 0. Its parameter types ensure the OneArgFunction and SourceParams casts in run
     * succeed.
     */
    constructor(
        signal: CancellationSignal,
        target: OneArgFunction,
        access: LocalSourceAccess,
        payload: SourceParams,
        ref: o_2<CancellationSignal?>,
        result: MethodChannel.Result
    ) : this(signal, target, access, payload, ref, result, 0)

    /**
     * The target must be a Runnable. With mode 1 the payload is passed on unchanged. With any mode
     * other than 0 or 1, the payload must be a String or null, or run throws ClassCastException.
     */
    constructor(
        access: LocalSourceAccess,
        target: Runnable,
        signal: CancellationSignal,
        ref: o_2<CancellationSignal?>,
        result: MethodChannel.Result,
        payload: Any?,
        mode: Int
    ) : this(signal, target, access, payload, ref, result, mode)

    // Dispatches to the LocalSourceAccess callback selected by mode.
    override fun run() {
        when (mode) {
            0 -> {
                val target = target as OneArgFunction
                val payload = payload as SourceParams
                LocalSourceAccess.a(signal, target, access, payload, ref, result)
            }

            1 -> {
                LocalSourceAccess.d(access, target as Runnable, signal, ref, result, payload)
            }

            else -> {
                LocalSourceAccess.e(access, target as Runnable, signal, ref, result, payload as String?)
            }
        }
    }
}
