/*
 * Manages subtitle choice and display for the TV player. It switches between embedded text tracks,
 * which are picked through DefaultTrackSelector overrides, and external addon subtitles, whose
 * cues a 250 ms ticker draws onto a SubtitleView overlay. Options live in subtitleTracks as
 * label/override pairs in a fixed order: "Off", embedded tracks, addon rows, then an optional
 * loading row. currentSubtitleTrackIndex into that list drives applySelectedSubtitleTrack, which
 * either loads an addon subtitle or sets the selector. A successful load disables embedded text,
 * starts the ticker, restores any remembered sync offset and starts auto-sync. Player, views and
 * shared selection state are all reached through Host.
 */
package com.drasaza.app.tv

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.drasaza.app.MainActivity
import com.drasaza.app.subtitle.StremioSubtitle
import com.drasaza.app.util.OffsetRenderersFactory
import com.drasaza.app.util.SubtitleCue
import com.drasaza.app.util.SubtitleCueCache
import com.drasaza.app.util.SubtitleSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the subtitle option list, the selected index and the external-cue state, while Host owns
 * the player, views and addon selection state. The seek runnable runs on the main looper, while
 * the cue ticker is posted on host.externalSubtitleHandler.
 */
class TvSubtitleController(
    private val activity: AppCompatActivity,
    private val host: Host
) {

    companion object {
        /**
         * Log tag used when an external subtitle yields no cues.
         */
        private const val TAG = "StremioSubs"
    }

    /** Host-side hooks the controller can't reach through its own fields. */
    interface Host {
        /**
         * Nullable; every method here returns early or skips its player work when it is null.
         */
        val player: ExoPlayer?
        val trackSelector: DefaultTrackSelector?
        val subtitleOverlay: SubtitleView
        val subtitleControlsLift: SubtitleControlsLiftController
        val playerView: PlayerView
        /**
         * Only gates requestFocus calls when a panel or overlay closes.
         */
        val playerViewReady: Boolean
        /**
         * Gates the setCues calls in the stop and load paths, and the applySubtitleSettings call
         * after an offset is recalled.
         */
        val subtitleOverlayReady: Boolean
        /**
         * Takes the sync offset in microseconds; it is read back to detect whether the offset
         * changed.
         */
        val offsetRenderersFactory: OffsetRenderersFactory?
        val subtitleScope: CoroutineScope
        /**
         * Runs the cue ticker chain; stopping removes the current ticker from it.
         */
        val externalSubtitleHandler: Handler
        val subtitlePanel: SubtitlePanelController?
        val payload: PlaybackPayload?
        val currentIndex: Int
        val stremioSubtitles: List<StremioSubtitle>
        /**
         * Index into stremioSubtitles; a negative value means no addon subtitle is chosen. Failed
         * loads restore the previous value.
         */
        var currentStremioSubtitleIndex: Int
        /**
         * A URL whose load gave no cues is added here before tryAutoSelectAddonSubtitle runs
         * again.
         */
        val failedSubtitleUrls: MutableSet<String>
        val isLoadingStremioSubtitles: Boolean
        /**
         * Set to true by every user selection path in this controller.
         */
        var userManuallySelectedSubtitle: Boolean
        /**
         * Shown in the timing row only while autoSyncResultUrl equals the active external URL.
         */
        var autoSyncResultLabel: String?
        var autoSyncResultUrl: String?
        var autoSyncAppliedOffsetMs: Long?

        fun showSearchSubtitleDialog()
        fun showStatusPill(message: String)
        fun showStatusPillTransient(message: String)
        fun hideStatusPill()
        /**
         * durationMs has no default, so every caller must pass it, even as null.
         */
        fun showSyncToast(icon: String, iconColor: Int, label: String, value: String? = null, durationMs: Long?, uppercase: Boolean = true)
        fun cancelAutoSyncLadder()
        fun cancelAutoSyncVerify()
        fun startAutoSyncLadder()
        fun scheduleAutoSyncVerify()
        /**
         * While true, the auto-sync row is disabled and shows "listening…".
         */
        val autoSyncRunning: Boolean
        val unifiedMenu: UnifiedMenuController?
        var syncOverlay: SubtitleSyncOverlayController?
        var linePickerOverlay: SubtitleLinePickerController?
        fun currentSubtitleIdentityLabel(): String
        fun tryAutoSelectAddonSubtitle()
        fun runSubtitleAutoSync(quiet: Boolean = false)
    }

    /**
     * Set after the panel is shown and cleared by onHidden. A failed load refreshes the panel only
     * while it is true.
     */
    var subtitleSettingsVisible = false
    /**
     * Row order is "Off" (null override), embedded tracks (non-null override), addon rows and an
     * optional loading row (both null). Panel and menu indices point into this list.
     */
    var subtitleTracks: MutableList<Pair<String, TrackSelectionOverride?>> = mutableListOf()
    /**
     * 0 always means "Off"; rebuildSubtitleTrackList recomputes it from player and host state.
     */
    private var currentSubtitleTrackIndex = 0

    // External (Stremio) subtitle rendering — see renderExternalSubtitleCue.
    private var externalSubtitleCues: List<SubtitleCue> = emptyList()
    /**
     * True from a successful load until stopExternalSubtitleRendering; the ticker ends its own
     * chain once it turns false.
     */
    var externalSubtitleActive = false
    var activeExternalSubtitleUrl: String? = null
    /**
     * loadStremioSubtitle increments it and passes the new value to its coroutine block;
     * stopExternalSubtitleRendering also increments it.
     */
    internal var externalSubtitleLoadToken = 0
    /**
     * Last text handed to the overlay. It is set to null to force the next render to call setCues
     * even if the text is unchanged.
     */
    private var lastExternalCueText: String? = null
    /**
     * Only the latest ticker is kept, so it can be removed from the handler.
     */
    var externalSubtitleTicker: Runnable? = null

    // Debounced seek that re-renders the embedded cue after an offset change.
    val subtitleSeekHandler = Handler(Looper.getMainLooper())
    /**
     * Seeking to the current position makes the player re-render the embedded cue with the new
     * renderer offset; a negative position is skipped.
     */
    val subtitleSeekRunnable = Runnable {
        host.player?.let { player ->
            val pos = player.currentPosition
            if (pos >= 0) player.seekTo(pos)
        }
    }

    /**
     * Adapter given to the subtitle panel. Labels come straight from subtitleTracks, so panel
     * indices match this controller's list.
     */
    val subtitlePanelCallbacks = object : SubtitlePanelController.Callbacks {
        override fun getTrackLabels(): List<String> = subtitleTracks.map { it.first }
        override fun getCurrentTrackIndex(): Int = currentSubtitleTrackIndex
        override fun getIdentityLabel(): String = host.currentSubtitleIdentityLabel()
        override fun onSettingsChanged() { applyAndPersistSubtitleSettings() }
        override fun onSearchSubtitle() { host.showSearchSubtitleDialog() }
        override fun onHidden() {
            subtitleSettingsVisible = false
            if (host.playerViewReady) host.playerView.requestFocus()
        }
        override fun onSyncOverlayRequested() { showSyncOverlay() }

        // An index out of range is ignored. Rows accepted by isLoadingSubtitleOption do nothing,
        // and search rows open the dialog without changing the selection.
        override fun selectTrack(index: Int) {
            val item = subtitleTracks.getOrNull(index) ?: return
            val label = item.first
            if (isLoadingSubtitleOption(label)) return
            if (isSearchSubtitleOption(label)) {
                host.showSearchSubtitleDialog()
                return
            }
            currentSubtitleTrackIndex = index
            host.userManuallySelectedSubtitle = true
            applySelectedSubtitleTrack()
        }
    }

    /**
     * With no panel, the flag is cleared directly. Otherwise only the panel's hide is called, and
     * the flag is left unchanged here.
     */
    private fun hideSubtitleSettingsPanel() {
        host.subtitlePanel?.hide() ?: run { subtitleSettingsVisible = false }
    }

    /**
     * Builds its own local list, which shadows the field, holding "Off" and the embedded tracks
     * only. Choosing an item writes the selector directly without touching
     * currentSubtitleTrackIndex or the external-subtitle state.
     */
    private fun showSubtitleTrackDialog() {
        val selector = host.trackSelector ?: return
        val player = host.player ?: return
        val tracks = player.currentTracks
            ?: return // Tracks should never be null from Media3

        // Collect embedded subtitle tracks
        val subtitleTracks = mutableListOf<Pair<String, TrackSelectionOverride?>>()
        // "Off" sits at index 0, so a list of size 1 means the player reports no text tracks.
        subtitleTracks.add(Pair("Off", null))

        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val label = buildSubtitleTrackLabel(format)
                // The override pins the single track i within its group.
                val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(i))
                subtitleTracks.add(Pair(label, override))
            }
        }

        if (subtitleTracks.size <= 1) {
            Toast.makeText(activity, "No subtitle tracks available", Toast.LENGTH_SHORT).show()
            return
        }

        val labels = subtitleTracks.map { it.first }.toTypedArray<CharSequence>()
        AlertDialog.Builder(activity)
            .setTitle("Select Subtitle Track")
            .setItems(labels) { _, which ->
                val override = subtitleTracks[which].second
                // A chosen track sets the override and enables text; "Off" (null override)
                // disables the text track type altogether.
                selector.parameters = selector.parameters
                    .buildUpon()
                    .apply {
                        if (override != null) {
                            setOverrideForType(override)
                            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        } else {
                            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        }
                    }
                    .build()
            }
            .show()
    }

    /**
     * Example: two embedded tracks, three addon subtitles and a pending fetch give Off, E1, E2,
     * ⬇A, ⬇B, ⬇C, ⏳. With currentStremioSubtitleIndex 1, the selection becomes index 4.
     */
    private fun rebuildSubtitleTrackList() {
        subtitleTracks.clear()
        subtitleTracks.add(Pair("Off", null))
        currentSubtitleTrackIndex = 0 // "Off" is selected by default

        val tracks = host.player?.currentTracks
        if (tracks != null) {
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_TEXT) continue
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    val label = buildSubtitleTrackLabel(format)
                    val override = TrackSelectionOverride(group.mediaTrackGroup, listOf(i))
                    subtitleTracks.add(Pair(label, override))
                    // If more than one embedded track reports selected, the last one wins.
                    if (group.isTrackSelected(i)) {
                        currentSubtitleTrackIndex = subtitleTracks.size - 1
                    }
                }
            }
        }

        // Stremio external subtitles, labelled with their source.
        host.stremioSubtitles.forEachIndexed { idx, sub ->
            subtitleTracks.add(Pair("⬇ ${sub.displayName} (${sub.source})", null))
            // Assigned after the embedded pass, so an active addon index overrides an embedded
            // selection.
            if (host.currentStremioSubtitleIndex == idx) {
                currentSubtitleTrackIndex = subtitleTracks.lastIndex
            }
        }

        // Show loading indicator while external subtitles are being fetched
        if (host.isLoadingStremioSubtitles) {
            // The loading row has a null override, so the embedded-row menu filters it out along
            // with the addon rows.
            subtitleTracks.add(Pair("⏳ Loading external subtitles...", null))
        }

        // Check if any embedded subtitle group has a selected track
        var hasEmbeddedSelection = false
        // Second pass over the same groups, used only for the fallback to "Off" below.
        tracks?.groups?.forEach { group ->
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    if (group.isTrackSelected(i)) {
                        hasEmbeddedSelection = true
                        break
                    }
                }
            }
        }

        // If no stremio subtitle is active and no embedded is selected, select "Off"
        if (!hasEmbeddedSelection && host.currentStremioSubtitleIndex < 0) {
            currentSubtitleTrackIndex = 0 // "Off"
        }
    }

    /**
     * Expects externalSubtitleCues sorted by startMs for the binary search. The sync offset is
     * subtracted from the player position, so with a 500 ms offset at position 10,000 the lookup
     * uses 9,500, and cues appear 500 ms later.
     */
    private fun renderExternalSubtitleCue() {
        val cues = externalSubtitleCues
        if (cues.isEmpty()) return
        val player = host.player ?: return
        val offsetMs = SubtitleSettings.getSyncOffsetMs(activity)
        val positionMs = player.currentPosition - offsetMs
        // Binary-search the last cue starting at or before positionMs,
        // then walk backwards collecting every cue that still covers it.
        var low = 0
        var high = cues.size - 1
        var idx = -1
        while (low <= high) {
            // Example: cue starts 0, 2000 and 4000 with positionMs 3000 leave idx at 1, the last
            // cue starting at or before the position.
            val mid = (low + high) / 2
            if (cues[mid].startMs <= positionMs) {
                idx = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        var best: String? = null
        if (idx >= 0) {
            val active = mutableListOf<String>()
            var i = idx
            // Walks the whole prefix down to index 0, because an early, long cue can still cover
            // the position; each tick costs up to idx steps.
            while (i >= 0) {
                val c = cues[i]
                if (c.startMs <= positionMs && positionMs < c.endMs) active.add(c.text)
                i--
            }
            // Reversing puts overlapping cues back in start order; they are joined into one
            // multi-line Cue.
            if (active.isNotEmpty()) best = active.asReversed().joinToString("\n")
        }
        // Only hand the overlay a new cue list when the text changed —
        // setCues every tick would recompute layout 4x/second for nothing.
        if (best != lastExternalCueText) {
            lastExternalCueText = best
            // A null result sends an empty list, which clears the overlay.
            host.subtitleOverlay.setCues(
                best?.let { listOf(Cue.Builder().setText(it).build()) } ?: emptyList()
            )
        }
    }

    /**
     * Removes the previous ticker first so only one chain keeps reposting. It then runs the first
     * render at once on the caller's thread and repeats every 250 ms on the host handler.
     */
    fun startExternalSubtitleTicker() {
        externalSubtitleTicker?.let { host.externalSubtitleHandler.removeCallbacks(it) }
        externalSubtitleTicker = object : Runnable {
            override fun run() {
                // Ending the chain here lets a deactivated ticker stop without being removed from
                // the handler.
                if (!externalSubtitleActive) return
                renderExternalSubtitleCue()
                host.externalSubtitleHandler.postDelayed(this, 250L)
            }
        }
        externalSubtitleTicker!!.run()
    }

    /**
     * Cancels auto-sync work and bumps the load token on every call, even when nothing external is
     * active. State reset and re-enabling of embedded text happen only if an external subtitle was
     * active or cues were held.
     */
    fun stopExternalSubtitleRendering() {
        host.cancelAutoSyncLadder()
        // Drop any pending auto-sync verify and the applied offset, which
        // only describe the current external subtitle.
        host.cancelAutoSyncVerify()
        host.autoSyncAppliedOffsetMs = null
        // Invalidate any in-flight loadStremioSubtitle so a superseded load
        // can't re-arm the ticker.
        externalSubtitleLoadToken++
        externalSubtitleTicker?.let { host.externalSubtitleHandler.removeCallbacks(it) }
        externalSubtitleTicker = null
        if (externalSubtitleActive || externalSubtitleCues.isNotEmpty()) {
            externalSubtitleActive = false
            activeExternalSubtitleUrl = null
            externalSubtitleCues = emptyList()
            lastExternalCueText = null  // fresh-load / re-activation must render
            if (host.subtitleOverlayReady) host.subtitleOverlay.setCues(emptyList())
            // Only re-enables the text track type; any override that callers want is set
            // afterwards.
            host.trackSelector?.let { selector ->
                selector.parameters = selector.parameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build()
            }
        }
        // Drop the external-load status pill.
        host.hideStatusPill()
    }

    // Unified-menu rows for the subtitle panel: appearance, embedded tracks
    // and timing.
    fun umAppearanceRows(): List<UnifiedMenuController.Row> =
        UnifiedMenuSections.appearanceRows(activity, onChange = { applyAndPersistSubtitleSettings() })

    /**
     * Builds the list lazily only when it is empty. Rows keep their full-list index, so for Off,
     * E1, ⬇A the rows are Off(0) and E1(1), and selecting E1 applies index 1.
     */
    fun umEmbeddedTrackRows(): List<UnifiedMenuController.Row> {
        if (subtitleTracks.isEmpty()) rebuildSubtitleTrackList()
        val rows = mutableListOf<UnifiedMenuController.Row>()
        subtitleTracks.forEachIndexed { idx, option ->
            val embeddedOrOff = idx == 0 || option.second != null
            if (embeddedOrOff) rows += mrow(
                label = if (idx == 0) "Off" else option.first,
                selected = currentSubtitleTrackIndex == idx,
                select = { umSelectSubtitleRowIndex(idx) }
            )
        }
        return rows
    }

    /**
     * Indices that are stale after a rebuild are ignored instead of selecting a wrong row.
     */
    private fun umSelectSubtitleRowIndex(idx: Int) {
        if (idx in subtitleTracks.indices) {
            currentSubtitleTrackIndex = idx
            host.userManuallySelectedSubtitle = true
            applySelectedSubtitleTrack()
        }
    }

    /**
     * Rebuilds first, which can reset the selection, then maps the addon's position to a row.
     * Example: the URL matches stremioSubtitles[1], and rows Off, E1, ⬇A, ⬇B give row 3. An
     * unknown URL or an unmatched row leaves the selection as rebuilt.
     */
    fun umSelectStremioSubtitleByUrl(url: String) {
        rebuildSubtitleTrackList()
        val stremioIndex = host.stremioSubtitles.indexOfFirst { it.url == url }
        if (stremioIndex < 0) return
        // Map the addon subtitle's position onto its row among the external options.
        var externalSeen = 0
        var rowIndex = -1
        for ((index, option) in subtitleTracks.withIndex()) {
            if (isExternalSubtitleOption(option.first)) {
                if (externalSeen == stremioIndex) {
                    rowIndex = index
                    break
                }
                externalSeen++
            }
        }
        if (rowIndex < 0) return
        currentSubtitleTrackIndex = rowIndex
        host.userManuallySelectedSubtitle = true
        applySelectedSubtitleTrack()
    }

    /**
     * Both rows hide the unified menu before opening auto-sync or the timing overlay.
     */
    fun umTimingRows(): List<UnifiedMenuController.Row> {
        val off = SubtitleSettings.getSyncOffsetMs(activity)
        return listOf(
            mrow(
                "Auto-sync from audio",
                value = when {
                    // Cases are checked in order: no active external subtitle, then a running
                    // auto-sync, then a stored result for this URL.
                    !externalSubtitleActive -> "needs an addon subtitle"
                    host.autoSyncRunning -> "listening\u2026"
                    host.autoSyncResultUrl == activeExternalSubtitleUrl -> host.autoSyncResultLabel
                    else -> null
                },
                isAction = true,
                enabled = externalSubtitleActive && !host.autoSyncRunning,
                select = { host.unifiedMenu?.hide(); host.runSubtitleAutoSync() }
            ),
            mrow(
                "Adjust timing  ▸",
                value = SubtitleSettings.formatSyncOffset(off),
                isAction = true,
                valueColor = SubtitleSettings.getSyncOffsetColor(off),
                select = { host.unifiedMenu?.hide(); showSyncOverlay() }
            )
        )
    }

    /**
     * Appearance is pushed first, then the offset; the offset changes only when a subtitle
     * identity resolves. Example: 500 ms becomes 500,000 µs.
     */
    fun applySubtitleSettings() {
        host.subtitleOverlay.setFixedTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            SubtitleSettings.getFontSizeSp(activity)
        )
        host.subtitleOverlay.setStyle(SubtitleSettings.buildCaptionStyle(activity))
        host.subtitleControlsLift.setBasePaddingFraction(
            SubtitleSettings.getElevationPaddingFraction(activity)
        )

        // Without a resolved subtitle the renderer offset falls back to zero.
        val offsetUs =
            if (currentSubtitleIdentity() != null) SubtitleSettings.getSyncOffsetMs(activity) * 1000L else 0L
        // Read before the new offset is set, so a real change can be detected.
        val previousOffsetUs = host.offsetRenderersFactory?.getCurrentOffsetUs() ?: 0L
        // The offset must take effect BEFORE any re-render.
        host.offsetRenderersFactory?.setOffsetUs(offsetUs)
        if (externalSubtitleActive) {
            // External path: the cue text is fed (and offset-adjusted) by our
            // ticker; render once right away so the change shows immediately.
            lastExternalCueText = null
            renderExternalSubtitleCue()
        } else if (offsetUs != previousOffsetUs) {
            // A real seek re-renders the embedded cue at the new offset; only
            // done when the offset actually changed.
            subtitleSeekHandler.removeCallbacks(subtitleSeekRunnable)
            // Calls within 150 ms collapse into a single seek.
            subtitleSeekHandler.postDelayed(subtitleSeekRunnable, 150)
        }
    }

    // Key for per-subtitle sync offsets: the external (addon) subtitle URL,
    // or "emb" when an embedded text track is selected. null = no resolved
    // subtitle yet.
    fun currentSubtitleIdentity(): String? {
        // The base is the payload item's resumeId, or "idx:N" when no item or resumeId is
        // available, giving keys like "idx:2|emb".
        val item = host.payload?.items?.getOrNull(host.currentIndex)
        val base = item?.resumeId ?: "idx:${host.currentIndex}"
        if (externalSubtitleActive) {
            // An active external subtitle without a URL yields null, not an embedded key.
            val url = activeExternalSubtitleUrl ?: return null
            return "$base|ext:$url"
        }
        host.player?.currentTracks?.groups?.forEach { group ->
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (i in 0 until group.length) {
                    if (group.isTrackSelected(i)) return "$base|emb"
                }
            }
        }
        return null
    }

    /**
     * prevExternalIndex is read before applySelectedSubtitleTrack writes the new addon index, so a
     * failed load can restore the earlier addon subtitle.
     */
    fun loadStremioSubtitle(subtitle: StremioSubtitle) {
        val loadToken = ++externalSubtitleLoadToken
        val prevExternalIndex = if (externalSubtitleActive) host.currentStremioSubtitleIndex else -1
        host.showStatusPill("Loading ${subtitle.displayName}…")

        // Cached cues skip the download.
        SubtitleCueCache.get(subtitle.url)?.let { cached ->
            onExternalSubtitleLoaded(subtitle, cached, prevExternalIndex)
            return
        }

        // The block receives this call's token together with the subtitle and the previous index.
        host.subtitleScope.launch(
            block = TvSubtitleControllerLoadStremioSubtitleClosure(loadToken, this, subtitle, prevExternalIndex)
        )
    }

    /**
     * An empty cue list is treated as a failed download or parse.
     */
    internal fun onExternalSubtitleLoaded(
        subtitle: StremioSubtitle,
        cues: List<SubtitleCue>,
        prevExternalIndex: Int
    ) {
        if (cues.isEmpty()) {
            Log.w(TAG, "Failed to load/parse external subtitle: ${subtitle.url}")
            host.failedSubtitleUrls.add(subtitle.url)
            host.showStatusPillTransient("Couldn't load ${subtitle.displayName}")

            // Revert to the previous external subtitle if one was active;
            // otherwise clear the stremio index and re-enable embedded text.
            host.currentStremioSubtitleIndex = prevExternalIndex
            if (prevExternalIndex < 0) {
                host.trackSelector?.let { selector ->
                    selector.parameters = selector.parameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .build()
                }
            }
            // The panel is rebuilt only while it is visible; the unified menu is re-rendered
            // either way.
            if (subtitleSettingsVisible) refreshSubtitlePanelForLoading()
            host.unifiedMenu?.render()

            // The failed URL is now in failedSubtitleUrls, so re-running
            // auto-select can pick another candidate.
            host.tryAutoSelectAddonSubtitle()
            return
        }

        // Disable embedded subtitle tracks and render external cues instead.
        host.trackSelector?.let { selector ->
            selector.parameters = selector.parameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        }

        // State is set before the ticker starts, because the ticker returns at once while
        // externalSubtitleActive is false. It must also precede currentSubtitleIdentity, which
        // needs the active URL.
        externalSubtitleCues = cues
        externalSubtitleActive = true
        activeExternalSubtitleUrl = subtitle.url
        lastExternalCueText = null  // fresh subtitle must paint even if text matches the last one
        // Clears the previous subtitle's text. If no new cue covers the position, the first render
        // makes no setCues call, so old text would otherwise remain.
        if (host.subtitleOverlayReady) host.subtitleOverlay.setCues(emptyList())
        startExternalSubtitleTicker()
        // Restore a remembered per-subtitle sync offset.
        val recalled = currentSubtitleIdentity()?.let {
            SubtitleSettings.recallSyncOffset(activity, it)
        }
        // With no remembered offset, the current global sync offset stays in effect.
        if (recalled != null) {
            SubtitleSettings.setSyncOffsetMs(activity, recalled)
            if (host.subtitleOverlayReady) applySubtitleSettings()
            // The restore is treated as a remembered auto-sync result.
            host.autoSyncResultLabel =
                "↻ ${SubtitleSettings.formatSyncOffset(recalled)}"
            host.autoSyncResultUrl = subtitle.url
            host.autoSyncAppliedOffsetMs = recalled
            host.scheduleAutoSyncVerify()
            host.showSyncToast(
                icon = "↻",
                iconColor = AutoSyncColors.OK,
                label = "Sync restored",
                durationMs = 3000L
            )
        }
        // Auto-sync starts whether or not an offset was restored.
        host.startAutoSyncLadder()
        host.showStatusPillTransient("✓ ${subtitle.displayName}")
    }

    /**
     * Opens inside the first child of the content view and returns if it is missing. With a
     * subtitle URL, the line picker is used, created once and reused until onClosed clears it;
     * otherwise the cached time-nudge overlay is shown.
     */
    private fun showSyncOverlay() {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
            as? ViewGroup ?: return
        // Prefer the active external subtitle URL, else the selected addon
        // subtitle's URL; without either only the time-nudge panel is offered.
        val srtUrl = activeExternalSubtitleUrl
            ?.takeIf { externalSubtitleActive }
            ?: host.stremioSubtitles
                .getOrNull(host.currentStremioSubtitleIndex)?.url
        if (srtUrl != null) {
            if (host.linePickerOverlay == null) {
                host.linePickerOverlay = SubtitleLinePickerController(
                    activity = activity,
                    container = root,
                    getPositionMs = { host.player?.currentPosition ?: 0L },
                    onOffsetApplied = { _: Long -> applySubtitleSettings() },
                    onClosed = {
                        host.linePickerOverlay = null
                        if (host.playerViewReady) host.playerView.requestFocus()
                    }
                )
            }
            host.linePickerOverlay?.show(srtUrl)
            return
        }

        (host.syncOverlay ?: SubtitleSyncOverlayController(
            activity = activity,
            container = root,
            onApplyOffset = { applySubtitleSettings() },
            onDismiss = { if (host.playerViewReady) host.playerView.requestFocus() }
        ).also { host.syncOverlay = it }).show()
    }

    /**
     * Rebuilds before the panel refresh so it reads the current rows.
     */
    fun refreshSubtitlePanelForLoading() {
        rebuildSubtitleTrackList()
        host.subtitlePanel?.refresh()
    }

    /**
     * The list is rebuilt before show so the panel opens on current rows.
     */
    fun showSubtitleSettingsPanel() {
        rebuildSubtitleTrackList()
        host.subtitlePanel?.show()
        subtitleSettingsVisible = true
    }

    /**
     * When androidTvPlayerChannel is null, settings are applied locally but not sent.
     */
    private fun applyAndPersistSubtitleSettings() {
        applySubtitleSettings()
        MainActivity.androidTvPlayerChannel?.invokeMethod(
            "saveSubtitleAppearance",
            SubtitleSettings.profileAppearanceSnapshot(activity)
        )
    }

    /**
     * Three outcomes: a search row opens the dialog, an addon row loads that subtitle, and
     * anything else applies "Off" or an embedded track and resets the sync offset.
     */
    private fun applySelectedSubtitleTrack() {
        val selector = host.trackSelector ?: return
        val track = subtitleTracks.getOrNull(currentSubtitleTrackIndex)
        val label = track?.first ?: ""
        val embeddedOverride = track?.second

        if (isSearchSubtitleOption(label)) {
            host.showSearchSubtitleDialog()
            return
        }

        if (isExternalSubtitleOption(label)) {
            // Index of this option among the external (addon) entries
            val externalIndex = subtitleTracks.take(currentSubtitleTrackIndex)
                .count { isExternalSubtitleOption(it.first) }
            if (externalIndex >= 0 && externalIndex < host.stremioSubtitles.size) {
                // Disable embedded text tracks so only the external cues render.
                selector.parameters = selector.parameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
                // The load runs before the index is written, so the load captures the previously
                // active addon index.
                loadStremioSubtitle(host.stremioSubtitles[externalIndex])
                host.currentStremioSubtitleIndex = externalIndex
                return
            }
        } else {
            // "Off" or an embedded track: a non-null override selects the
            // embedded track, null turns text off.
            host.currentStremioSubtitleIndex = -1
            // Stop runs first; it may re-enable text, and the selector update below then sets the
            // final state.
            stopExternalSubtitleRendering()
            selector.parameters = selector.parameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .apply {
                    if (embeddedOverride != null) {
                        setOverrideForType(embeddedOverride)
                        setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    } else {
                        setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    }
                }
                .build()
            // Reset sync so the newly chosen track doesn't inherit a leftover offset.
            SubtitleSettings.resetSyncOffset()
            // Set directly so the renderer matches the reset without calling
            // applySubtitleSettings.
            host.offsetRenderersFactory?.setOffsetUs(0L)
        }
    }

}
