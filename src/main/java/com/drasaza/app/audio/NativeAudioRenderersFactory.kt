package com.drasaza.app.audio

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Renderers whose audio sink runs [extraAudioProcessors] on the decoded PCM. While
 * [nativeAudioRouting] needs PCM (night mode, EQ, speed) the sink keeps 16-bit output.
 */
class NativeAudioRenderersFactory(
    context: Context,
    private val nativeAudioRouting: NativeAudioRouting,
    private val extraAudioProcessors: Array<AudioProcessor>,
) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessors(extraAudioProcessors)
            .setEnableFloatOutput(enableFloatOutput && !nativeAudioRouting.requiresPcm)
            .build()
}
