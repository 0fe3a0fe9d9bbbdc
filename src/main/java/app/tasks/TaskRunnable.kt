/*
 * Bundles a target, an argument and an integer kind into a Runnable whose run casts both to the
 * types that kind expects and performs one action on them. Kinds 0 through 26 each pick a branch,
 * and every other value, including negatives, falls to the final branch. Some branches work while
 * holding a monitor or inside try/finally. Most others pass the pair to a static helper, sometimes
 * one on a class other than the target's. A mismatched kind and argument fails with
 * ClassCastException only when run is called, not when the object is built.
 */
package app.tasks

import results.FailureResult
import execution.Dispatcher
import execution.ListenerCallback
import execution.Token
import execution.WorkerWrapper
import tracking.Tracker
import callbacks.ResultCallback
import observers.Listener
import holders.Holder
import events.Event
import events.Registry
import runners.ForegroundTask
import runners.ScopedLock
import futures.CancellationState
import futures.SettableFuture
import logging.LogTag
import pending.PendingValue
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.audio.AudioManagerCompat
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.media3.ui.PlayerView
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.bbflight.background_downloader.Callbacks
import com.drasaza.app.MainActivity
import com.google.android.material.datepicker.F_2
import com.google.android.material.datepicker.g_2
import com.google.common.util.concurrent.E_2
import com.google.common.util.concurrent.v_2
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

// Runs one of several deferred actions, chosen by kind, on the given target and argument.
class TaskRunnable(
    val target: Any,
    val argument: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        // Nothing is checked up front. The first cast in the chosen branch throws
        // ClassCastException if the kind does not match what target and argument hold, for example
        // kind 0 with a Bitmap argument.
        when (kind) {
            0 -> (target as TypefaceCallback).applyTypeface(argument as Typeface)
            1 -> {
                target as Dispatcher
                val token = argument as Event
                // The listeners are iterated while holding target.lock, so the collection is read
                // under the same monitor that other code holding that lock uses. Each listener
                // receives the event together with false.
                synchronized(target.lock) {
                    for (listener in target.listeners) {
                        (listener as ListenerCallback).onResult(token, false)
                    }
                }
            }
            2 -> {
                target as WorkerWrapper
                val future = argument as E_2<*>
                // Cancellation happens only when the work state's future is a CancellationState.
                // cancel(true) allows a running future to be interrupted, and any other state
                // leaves the future untouched.
                if (target.workState.future is CancellationState) {
                    future.cancel(true)
                }
            }
            3 -> {
                target as Tracker
                // The token is removed from the tracker's registry with the fixed code 3.
                val discardedToken = argument as Token
                (target.registry as Registry).removeToken(discardedToken, 3)
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val listeners = target as List<Listener>
                val holder = argument as Holder
                // Every listener gets the same holder.value in list order. An exception from one
                // listener ends the loop before later listeners are called.
                listeners.forEach { listener ->
                    listener.onValue(holder.value)
                }
            }
            5 -> {
                target as ForegroundTask
                val inner = argument as SettableFuture
                // Unless the state already holds a CancellationState, inner is chained to the
                // worker's foreground info future and completes with its outcome. Otherwise inner
                // is cancelled rather than left pending.
                if (target.state.future !is CancellationState) {
                    inner.setFuture(target.worker.getForegroundInfoAsync())
                } else {
                    inner.cancel(true)
                }
            }
            6 -> {
                target as ConstraintTrackingWorker
                val inner = argument as E_2<*>
                // The test of f and the update of g happen as one step under the monitor of e.
                // When f is true, g receives a FailureResult and inner is ignored; otherwise g
                // follows inner.
                synchronized(target.e) {
                    if (target.f) {
                        LogTag.TAG
                        target.g.set(FailureResult())
                    } else {
                        target.g.setFuture(inner)
                    }
                }
            }
            7 -> {
                target as ScopedLock
                val action = argument as Runnable

                // release sits in finally, so the ScopedLock is released whether action returns or
                // throws. The exception still propagates after the release.
                try {
                    action.run()
                } finally {
                    target.release()
                }
            }
            8 -> {
                // Kinds 8 through 20 cast and then pass target and argument unchanged to a static
                // helper. The casts are the only checks made in this class.
                target as SimpleBasePlayer
                val inner = argument as E_2<*>
                SimpleBasePlayer.p(target, inner)
            }
            9 -> {
                AudioManagerCompat.a(target as Context, argument as ConditionVariable)
            }
            10 -> {
                target as MediaMetricsListener
                val event = argument as TrackChangeEvent
                MediaMetricsListener.d(target, event)
            }
            11 -> {
                target as MediaMetricsListener
                val event = argument as NetworkEvent
                MediaMetricsListener.c(target, event)
            }
            12 -> {
                target as MediaMetricsListener
                val event = argument as PlaybackErrorEvent
                MediaMetricsListener.a(target, event)
            }
            13 -> {
                target as MediaMetricsListener
                val metrics = argument as PlaybackMetrics
                MediaMetricsListener.b(target, metrics)
            }
            14 -> {
                target as MediaMetricsListener
                val stateEvent = argument as PlaybackStateEvent
                MediaMetricsListener.e(target, stateEvent)
            }
            15 -> {
                target as AudioRendererEventListener.EventDispatcher
                val decoderName = argument as String
                AudioRendererEventListener.EventDispatcher.m(target, decoderName)
            }
            16 -> {
                target as AudioSink.Listener
                val config = argument as AudioSink.AudioTrackConfig
                DefaultAudioSink.a(target, config)
            }
            17 -> {
                target as SphericalGLSurfaceView
                val surfaceTexture = argument as SurfaceTexture
                SphericalGLSurfaceView.b(target, surfaceTexture)
            }
            18 -> {
                target as PlayerView
                val bitmap = argument as Bitmap
                PlayerView.a(target, bitmap)
            }
            19 -> {
                Callbacks.b(target as Context, argument as ResultCallback)
            }
            20 -> {
                MainActivity.handleList(target as List<*>, argument as MainActivity)
            }
            21 -> {
                target as g_2
                val datePattern = argument as String
                // The error text is three resource strings joined by newlines: a fixed one, one
                // formatted with datePattern, and one formatted with the date from F_2.f()
                // rendered by target.f. Spaces in both inserted values become U+00A0, so a line
                // cannot wrap inside them.
                target.d.error =
                    target.d.context.getString(2131820762) + "\n" +
                        String.format(target.d.context.getString(2131820764), datePattern.replace(' ', '\u00A0')) + "\n" +
                        String.format(target.d.context.getString(2131820763), target.f.format(Date(F_2.f().timeInMillis)).replace(' ', '\u00A0'))
                // a() runs only after error has been assigned.
                target.a()
            }
            22 -> {
                target as v_2
                val result = argument as PendingValue
                target.h(result)
            }
            23 -> {
                // Unlike most branches, argument is passed here without a cast and may be null.
                MethodResultWrapper.c(target as MethodResultWrapper, argument)
            }
            24 -> {
                target as ConnectivityBroadcastReceiver
                val sources = argument as List<*>
                ConnectivityBroadcastReceiver.b(target, sources)
            }
            25 -> {
                target as Process
                val inputStream = argument as InputStream
                ExternalParser.b(target, inputStream)
            }
            26 -> {
                target as AsyncProcessor
                val totalCounter = argument as TotalCounter
                AsyncProcessor.b(target, totalCounter)
            }
            else -> {
                // Any kind above 26 or below 0 ends up here. A mistyped kind therefore shows as a
                // ClassCastException on this cast rather than as a skipped action.
                target as InputStream
                val outputStream = argument as OutputStream
                ExternalEmbedder.a(target, outputStream)
            }
        }
    }
}
