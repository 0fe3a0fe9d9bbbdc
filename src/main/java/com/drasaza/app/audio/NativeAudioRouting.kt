/*
 * Decides whether audio needs a PCM path and restarts a media3 player so that routing or speed
 * changes take effect. An ended player is remembered in pendingRepreparePlayer for a later
 * reprepareIfPending or setPlaybackSpeed call.
 */
package com.drasaza.app.audio

import androidx.media3.common.Player

class NativeAudioRouting {
    @Volatile
    var requiresPcm: Boolean = false
        private set

    private var pendingRepreparePlayer: Player? = null

    /**
     * The flag is true when night mode or system EQ is on, or the speed is not 1.0. The method
     * returns true only if the flag flipped.
     */
    fun update(nightModeEnabled: Boolean, systemEqEnabled: Boolean, playbackSpeed: Float = 1.0f): Boolean {
        val next = nightModeEnabled || systemEqEnabled || playbackSpeed != 1.0f
        val changed = next != requiresPcm
        requiresPcm = next
        return changed
    }

    fun reprepare(player: Player?, playbackSpeed: Float? = null): Boolean {
        pendingRepreparePlayer = null
        if (player == null) return false

        val hasMedia = player.mediaItemCount > 0
        // An IDLE player with items only gets the new speed, and the method returns false.
        val hadMedia = hasMedia &&
            (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)
        if (hasMedia && player.playbackState == Player.STATE_ENDED) {
            // Playback has ended: remember this instance so it can be reprepared later.
            pendingRepreparePlayer = player
            return false
        }
        if (hadMedia) {
            player.stop()
        }
        if (playbackSpeed != null) {
            player.setPlaybackSpeed(playbackSpeed)
        }
        if (hadMedia) {
            player.prepare()
        }
        return hadMedia
    }

    fun reprepareIfPending(player: Player?, playbackSpeed: Float): Boolean {
        // Any other instance drops the deferred one.
        if (pendingRepreparePlayer !== player) {
            pendingRepreparePlayer = null
            return false
        }
        return if (player != null &&
            (player.playbackState == Player.STATE_BUFFERING || player.playbackState == Player.STATE_READY)
        ) {
            reprepare(player, playbackSpeed)
        } else {
            false
        }
    }

    fun setPlaybackSpeed(player: Player?, speed: Float, forceRepreparePlayer: Boolean) {
        // A deferred player is reprepared at the new speed even when force is false.
        if (forceRepreparePlayer || pendingRepreparePlayer === player) {
            reprepare(player, speed)
        } else {
            player?.setPlaybackSpeed(speed)
        }
    }
}
