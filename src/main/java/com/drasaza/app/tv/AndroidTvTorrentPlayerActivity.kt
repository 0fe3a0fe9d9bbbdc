package com.drasaza.app.tv

import androidx.appcompat.app.AppCompatActivity

/** The TV player screen. */
class AndroidTvTorrentPlayerActivity : AppCompatActivity() {

    /**
     * One whole-show shuffle pick on its way to playback. [navigation] is the media preparation
     * generation it owns; [onUnavailable] tries another pick when this one can't be played.
     */
    class ShufflePlaybackAttempt(
        var navigation: Int,
        val generation: Int,
        val autoAdvance: Boolean,
        val onUnavailable: () -> Unit,
    ) {
        var finished = false
        var mediaStarted = false
        /** Puts back the playlist state that preparing this pick replaced. */
        var restorePreparation: (() -> Unit)? = null
    }

    /** An addon that provides sources; [sourceKey] groups its sources in the source browser. */
    data class TvSourceAddon(val id: String, val sourceKey: String)
}
