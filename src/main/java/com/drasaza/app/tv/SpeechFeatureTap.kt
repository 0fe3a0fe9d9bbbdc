/*
 * Sits in the audio chain as an always-active processor that copies each input buffer to its
 * output. Before copying, it folds the samples into 20 ms frames under one lock, which the
 * UI-thread anchor callback and the public queries share. A flush, reset or discontinuity closes
 * any open segment and drops the anchor. The next audio then asks for a fresh one.
 */
package com.drasaza.app.tv

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import com.drasaza.app.util.FeatureSegment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Collects the speech segments of the playing audio for subtitle auto-sync. [processor] passes
 * 16-bit PCM through unchanged while it marks 20 ms frames whose loudness stands above the noise
 * floor; runs of such frames become segments, anchored to the media position that [positionMs]
 * reports (read through [runOnUi]) when the audio starts or jumps.
 */
class SpeechFeatureTap(
    private val runOnUi: (() -> Unit) -> Unit,
    private val positionMs: () -> Long,
) {
    private val lock = Any()
    private val segments = ArrayList<FeatureSegment>()
    /**
     * Zero until configure runs; analyze skips all input while it stays zero.
     */
    private var sampleRate = 0
    private var channels = 0
    private var frameSamples = 0
    private var framesDone = 0L
    private var frameEnergy = 0.0
    private var frameFill = 0
    /**
     * Negative means no frame has been measured yet, so the first frame sets the floor.
     */
    private var noiseFloor = -1.0
    /**
     * Frame index where the current run of voiced frames began, or -1 while none is open.
     */
    private var speechStartFrame = -1L
    private var silentFrames = 0
    private var anchorFrame = 0L
    private var anchorMs = Long.MIN_VALUE
    private var anchorRequested = false
    private var lastAudioAtMs = 0L

    val processor: AudioProcessor = object : AudioProcessor {
        private var output: ByteBuffer = AudioProcessor.EMPTY_BUFFER
        private var inputEnded = false

        override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
            if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
            synchronized(lock) {
                sampleRate = inputAudioFormat.sampleRate
                channels = max(1, inputAudioFormat.channelCount)
                // One frame holds a fiftieth of a second of samples per channel, e.g. 48000 Hz
                // gives 960.
                frameSamples = max(1, sampleRate / 50)
            }
            return inputAudioFormat
        }

        override fun isActive() = true

        override fun queueInput(inputBuffer: ByteBuffer) {
            // Analyzes a duplicate so the input's position stays put for the copy below.
            analyze(inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN))
            output = ByteBuffer.allocate(inputBuffer.remaining()).order(ByteOrder.nativeOrder()).put(inputBuffer)
            output.flip()
        }

        override fun queueEndOfStream() {
            inputEnded = true
        }

        override fun getOutput(): ByteBuffer = output.also { output = AudioProcessor.EMPTY_BUFFER }

        override fun isEnded() = inputEnded && !output.hasRemaining()

        override fun flush() {
            output = AudioProcessor.EMPTY_BUFFER
            inputEnded = false
            synchronized(lock) { restartAnchor() }
        }

        override fun reset() {
            flush()
        }
    }

    private fun analyze(pcm: ByteBuffer) {
        synchronized(lock) {
            if (sampleRate <= 0) return
            if (!anchorRequested) requestAnchor()
            // Consumes whole multi-channel samples only, averaging the channels into one mono
            // value; a partial frame's energy and fill carry over to the next buffer.
            while (pcm.remaining() >= 2 * channels) {
                var mix = 0.0
                repeat(channels) { mix += pcm.short.toDouble() }
                mix /= channels
                frameEnergy += mix * mix
                if (++frameFill == frameSamples) closeFrame()
            }
        }
    }

    private fun closeFrame() {
        val rms = sqrt(frameEnergy / frameFill)
        frameEnergy = 0.0
        frameFill = 0
        // The floor drops at once to a quieter frame but rises slowly: from 100, a frame of rms
        // 200 lifts it only to 100.7.
        noiseFloor = if (noiseFloor < 0.0) rms else minOf(rms, noiseFloor * 1.002 + 0.5)
        val voiced = rms > 300.0 && rms > noiseFloor * 2.5
        if (rms > 30.0) lastAudioAtMs = SystemClock.elapsedRealtime()
        if (voiced) {
            if (speechStartFrame < 0) speechStartFrame = framesDone
            silentFrames = 0
        } else if (speechStartFrame >= 0 && ++silentFrames >= 10) {
            // End is the first silent frame: speech on frames 0–9 and silence from 10 closes at
            // frame 19 with end 19 − 10 + 1 = 10, a 10-frame (200 ms) segment.
            closeSegment(framesDone - silentFrames + 1)
        }
        framesDone++
    }

    private fun closeSegment(endFrame: Long) {
        val lengthFrames = endFrame - speechStartFrame
        // Runs shorter than 5 frames (100 ms) are dropped.
        if (lengthFrames >= 5) {
            // Each frame is 20 ms, so anchorMs 60000 at frame 100 puts a segment starting at frame
            // 150 at 61000; runs before the anchor frame, or with no anchor yet, get no position.
            val anchored = if (anchorMs == Long.MIN_VALUE || speechStartFrame < anchorFrame) Long.MIN_VALUE
            else anchorMs + (speechStartFrame - anchorFrame) * 20
            // Caps the list at 20000 by dropping the oldest segment.
            if (segments.size >= 20_000) segments.removeAt(0)
            segments.add(FeatureSegment(anchored, lengthFrames * 20))
        }
        speechStartFrame = -1
        silentFrames = 0
    }

    /** Ties the frames from now on to the media position, read on the UI thread. */
    private fun requestAnchor() {
        anchorRequested = true
        // The frame count is taken now because the position is read later on the UI thread.
        val frame = framesDone
        runOnUi {
            val position = positionMs()
            synchronized(lock) {
                // A restart or discontinuity between the request and this callback clears or
                // already sets the anchor, so the late position does not overwrite it.
                if (anchorRequested && anchorMs == Long.MIN_VALUE) {
                    anchorMs = position
                    anchorFrame = frame
                }
            }
        }
    }

    private fun restartAnchor() {
        // An open speech run ends at the current frame before the anchor it was measured against
        // goes away.
        if (speechStartFrame >= 0) closeSegment(framesDone)
        anchorMs = Long.MIN_VALUE
        anchorRequested = false
    }

    /** The segments collected so far. */
    fun snapshot(): List<FeatureSegment> = synchronized(lock) { ArrayList(segments) }

    /** Total length of the segments that carry a media position. */
    fun anchoredDurationMs(): Long = synchronized(lock) { segments.filter { it.anchorMs != Long.MIN_VALUE }.sumOf { it.durationMs } }

    /** Whether audible audio passed the tap within the last [windowMs]. */
    fun hasRecentAudio(windowMs: Long): Boolean = synchronized(lock) {
        lastAudioAtMs > 0L && SystemClock.elapsedRealtime() - lastAudioAtMs <= windowMs
    }

    /** Forgets everything, for new media. */
    fun reset() = synchronized(lock) {
        segments.clear()
        speechStartFrame = -1
        silentFrames = 0
        noiseFloor = -1.0
        lastAudioAtMs = 0L
        restartAnchor()
    }

    /** The media jumped to [newPositionMs]: audio from here on is anchored there. */
    fun notifyDiscontinuity(newPositionMs: Long) = synchronized(lock) {
        restartAnchor()
        // Marks the anchor as requested so analyze does not ask the UI for the position again.
        anchorRequested = true
        anchorMs = newPositionMs
        anchorFrame = framesDone
    }
}
