/*
 * Handles channel and episode navigation for IPTV playback. It keeps the host's playing list
 * (host.iptvChannels with host.currentIptvIndex) in step with the browse and zap state held on the
 * guide controller. Every switch goes through switchToIptvChannel, which marks one entry current,
 * starts playback and refreshes the title, the zap banner and the prev/next buttons. Without
 * paging, live zapping wraps around the list. With paging, it moves inside the loaded window,
 * queues input while a neighbouring page loads, and at a category's end jumps to the adjacent
 * category, using the boundary cache that prefetchAdjacentIptvCategory fills when one is ready.
 */
package com.drasaza.app.tv

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.drasaza.app.MainActivity
import com.drasaza.app.util.LanguageMapper

/**
 * Holds no state of its own; all navigation state is read from and written to host and guide.
 */
class TvIptvChannelNavigator(
    private val activity: AppCompatActivity,
    private val host: TvIptvGuideController.Host,
    private val guide: TvIptvGuideController,
) {
    /**
     * Runs its body once, until something else clears iptvZapOwnsUiContext, so repeated zaps do
     * not reset the guide each time. It copies the zap source and category into the guide's browse
     * fields, clears the search text and shows the host's playing list as the browse list.
     */
    fun activateIptvZapUiContext() {
        if (guide.iptvZapOwnsUiContext) return
        guide.iptvUiContextToken += 1
        guide.iptvBrowseToken += 1
        guide.iptvZapRequestToken += 1
        // With this cleared, a request started before the takeover no longer blocks
        // requestAdjacentIptvCategory.
        guide.iptvZapRequestInFlight = false
        guide.iptvZapOwnsUiContext = true
        host.iptvSourceId = guide.iptvZapSourceId
        guide.iptvSourceName = guide.iptvZapSourceName
        guide.iptvContentType = guide.iptvZapContentType
        guide.iptvSelectedCategory = guide.iptvZapCategory
        // Copied into new lists, so later edits to the browse lists do not change the zap category
        // list or host.iptvChannels.
        guide.iptvCategories = guide.iptvZapCategories.toMutableList()
        guide.iptvGuideSearch?.setText("")
        guide.iptvBrowseChannels = host.iptvChannels.toMutableList()
        guide.iptvGuideUsesZapWindow = true
        guide.iptvChannelAdapter?.updateChannels(host.iptvChannels)
        guide.refreshIptvBrowserChrome()
    }

    /**
     * Only non-live entries with a positive duration and position are stored. Example: 60000 of
     * 1200000 ms is 5%, so it is kept; 12000 (1%) or 1170000 (97.5%) store 0, so playback restarts
     * from the beginning.
     */
    fun checkpointCurrentIptvPosition() {
        val current = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return
        if (current.isLive) return
        val dur = host.player?.duration ?: 0L
        val pos = host.player?.currentPosition ?: 0L
        if (dur > 0 && pos > 0) {
            val pct = pos.toDouble() / dur
            current.resumePositionMs = if (pct in 0.02..0.95) pos else 0L
        }
    }

    /**
     * The series key is set in switchToIptvChannel only when the list is rebuilt; a missing
     * current entry gives false because null == false is false.
     */
    fun isIptvEpisodeMode(): Boolean =
        host.isIptvMode && guide.iptvSeriesAudioKey != null &&
            host.iptvChannels.getOrNull(host.currentIptvIndex)?.isLive == false

    fun isLiveIptvZapContext(): Boolean =
        host.isIptvMode && !host.controlsMenuVisible &&
            (host.iptvChannels.size > 1 || guide.iptvZapPagingActive) &&
            host.iptvChannels.getOrNull(host.currentIptvIndex)?.isLive == true

    /**
     * Unlike switchToIptvChannel, this neither moves currentIptvIndex or the isCurrent flags nor
     * hides the banner for non-live entries.
     */
    fun playIptvChannel(index: Int) {
        val channel = host.iptvChannels.getOrNull(index) ?: return
        host.resetSubtitleState()
        host.iptvChannelStartController.beginIptvPlayback(channel)
        host.titleView.text = channel.displayName
        if (channel.isLive) host.iptvZapBannerController.showIptvZapBanner(channel)
        updateIptvEpisodeControls()
    }

    /**
     * Gives null outside episode mode or at the first entry.
     */
    fun prevIptvEpisode(): IptvChannelEntry? =
        if (!isIptvEpisodeMode()) null else host.iptvChannels.getOrNull(host.currentIptvIndex - 1)

    fun nextIptvEpisode(): IptvChannelEntry? =
        if (!isIptvEpisodeMode()) null else host.iptvChannels.getOrNull(host.currentIptvIndex + 1)

    /**
     * The presentation update runs even outside IPTV mode; only the button labels and visibility
     * depend on it.
     */
    fun updateIptvEpisodeControls() {
        val current = host.iptvChannels.getOrNull(host.currentIptvIndex)
        host.updateIptvControlPresentation(current)
        if (!host.isIptvMode) return
        if (current?.isLive == true) {
            host.iptvPrevButton?.text = "CH -"
            host.iptvNextButton?.text = "CH +"
            val vis = if (host.iptvChannels.size > 1 || guide.iptvZapPagingActive) View.VISIBLE else View.GONE
            host.iptvPrevButton?.visibility = vis
            host.iptvNextButton?.visibility = vis
        } else {
            host.iptvPrevButton?.text = "Previous"
            host.iptvNextButton?.text = "Next"
            // In episode mode each button shows only when a neighbouring entry exists at that end
            // of the list.
            host.iptvPrevButton?.visibility = if (prevIptvEpisode() != null) View.VISIBLE else View.GONE
            host.iptvNextButton?.visibility = if (nextIptvEpisode() != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Increments the catch-up token and clears the start-over flags before anything else, then
     * captures the old entry before the list may be replaced, so the adapter can move the
     * highlight from old to selected.
     */
    fun switchToIptvChannel(channel: IptvChannelEntry, fromAdapter: Boolean = true, checkpoint: Boolean = true) {
        host.iptvStartOverController.iptvCatchupToken++
        host.iptvStartOverActive = false
        host.iptvStartOverLoading = false
        host.iptvStartOverTimelineVisible = false
        val old = host.iptvChannels.getOrNull(host.currentIptvIndex)
        if (checkpoint) checkpointCurrentIptvPosition()
        host.sourceSwitchController.dropStaleSourceSwitchFeedback()
        var selected = channel
        // Membership is checked by identity, not equality. From the adapter the list becomes its
        // snapshot renumbered 0..n-1 (entries mutated in place), or just this channel; otherwise a
        // copy of the channel with index 0.
        if (host.iptvChannels.isEmpty() || host.iptvChannels.none { it === channel }) {
            val channels = if (fromAdapter) guide.iptvChannelAdapter?.entriesSnapshot()?.mapIndexed { i, e -> e.index = i; e }?.toMutableList()
                ?: mutableListOf(channel.apply { index = 0 })
            else mutableListOf(channel.copy(index = 0))
            host.iptvChannels = channels
            // The url match finds the copy made in the non-adapter branch; if nothing matches, the
            // first entry is played.
            selected = host.iptvChannels.firstOrNull { it === channel || it.url == channel.url } ?: host.iptvChannels.first()
            // Key is "sourceId::seriesId" with a missing sourceId written as empty; an entry
            // without seriesId sets it to null. Switches inside the existing list keep the earlier
            // key.
            guide.iptvSeriesAudioKey = selected.seriesId?.let { "${selected.sourceId.orEmpty()}::$it" }
        }
        // Clearing every flag first leaves exactly one current entry.
        host.iptvChannels.forEach { it.isCurrent = false }
        selected.isCurrent = true
        // indexOfFirst gives -1 when absent, which is mapped to 0.
        host.currentIptvIndex = host.iptvChannels.indexOfFirst { it === selected }.coerceAtLeast(0)
        guide.iptvChannelAdapter?.notifyCurrentChanged(old, selected)
        host.resetSubtitleState()
        host.iptvChannelStartController.beginIptvPlaybackAfterWatchRegistration(selected)
        host.titleView.text = selected.displayName
        if (selected.isLive) host.iptvZapBannerController.showIptvZapBanner(selected) else host.iptvZapBannerController.hideIptvZapBanner()
        host.updateIptvGuideCurrentName()
        updateIptvEpisodeControls()
    }

    /**
     * Needs a series key and ignores null, empty, "und" and "auto" before applying the language
     * and sending it through the activity's player channel.
     */
    fun onIptvSeriesAudioPicked(lang: String?) {
        val seriesKey = guide.iptvSeriesAudioKey ?: return
        if (lang.isNullOrEmpty() || lang == "und" || lang == "auto") return
        guide.iptvPreferredAudioLang = lang
        setIptvPreferredAudioLang(lang)
        MainActivity.androidTvPlayerChannel?.invokeMethod("saveIptvSeriesAudio", mapOf("seriesKey" to seriesKey, "lang" to lang))
    }

    /**
     * Without a track selector nothing happens. Other selector parameters are kept; all mapped
     * variants are preferred, or the raw code if the mapper gives none.
     */
    fun setIptvPreferredAudioLang(lang: String) {
        val sel = host.trackSelector ?: return
        val variants = LanguageMapper.getLanguageVariantsForExoPlayer(lang)
        sel.setParameters(sel.parameters.buildUpon().also { p ->
            if (variants.isNotEmpty()) p.setPreferredAudioLanguages(*variants.toTypedArray()) else p.setPreferredAudioLanguage(lang)
        }.build())
    }

    /**
     * Only live entries zap.
     */
    fun zapIptvChannel(direction: Int) {
        val current = host.iptvChannels.getOrNull(host.currentIptvIndex) ?: return
        if (!current.isLive) return
        guide.commitIptvAllCategorySearch()
        activateIptvZapUiContext()
        // Without paging: with 5 channels at index 4, +1 gives target 5 and (5+5)%5 = 0; at index
        // 0, -1 gives (-1+5)%5 = 4.
        if (!guide.iptvZapPagingActive && host.iptvChannels.size < 2) return
        val target = host.currentIptvIndex.coerceIn(0, host.iptvChannels.lastIndex) + direction
        if (!guide.iptvZapPagingActive) {
            switchToIptvChannel(host.iptvChannels[(target + host.iptvChannels.size) % host.iptvChannels.size])
            return
        }
        if (target in host.iptvChannels.indices) {
            switchToIptvChannel(host.iptvChannels[target])
            guide.pager.prefetchIptvZapPage(direction)
            prefetchAdjacentIptvCategory(direction)
            return
        }
        // Entry .index is the position within the category. Example: window 100..149 of a total of
        // 300 going forward: 150 < 300, so a page exists and input is queued; if the last entry
        // were 299, the code moves on to the next category.
        val visibleFirst = host.iptvChannels.first().index
        val visibleLast = host.iptvChannels.last().index
        val hasPageInDirection = if (direction > 0) visibleLast + 1 < guide.iptvZapCategoryTotal else visibleFirst > 0
        if (hasPageInDirection) {
            guide.pager.queuePendingIptvZapInput(direction)
            guide.pager.prefetchIptvZapPage(direction)
            return
        }
        if (!consumeCachedAdjacentIptvCategory(direction)) requestAdjacentIptvCategory(direction)
    }

    // Picks the category `step` places away in `direction`, wrapping around the list.
    fun adjacentIptvCategory(direction: Int, step: Int): String? {
        val cats = guide.iptvZapCategories.distinct()
        val current = guide.iptvZapCategory ?: return null
        if (cats.isEmpty() || step !in 1..cats.size) return null
        return cats[((cats.indexOf(current).takeIf { it >= 0 } ?: 0) + direction * step + cats.size * 2) % cats.size]
    }

    /**
     * Input arriving during a request is queued. Without a known category the first unfiltered
     * page is loaded, from the end when going back. Empty categories are skipped by retrying with
     * step+1; once step exceeds the category count, pending input is dropped. Forward lands on the
     * first channel, backward on the last.
     */
    fun requestAdjacentIptvCategory(direction: Int, step: Int = 1) {
        if (guide.iptvZapRequestInFlight) {
            guide.pager.queuePendingIptvZapInput(direction)
            return
        }
        val cats = guide.iptvZapCategories.distinct()
        if (guide.iptvZapCategory == null || cats.isEmpty()) {
            guide.pager.requestIptvZapPage(null, 0, fromEnd = direction < 0) { channels, offset, total, category, cats ->
                if (channels.isEmpty()) return@requestIptvZapPage
                guide.pager.installIptvZapWindow(channels, offset, total, category, cats, false)
                switchToIptvChannel((if (direction > 0) host.iptvChannels.first() else host.iptvChannels.last()), checkpoint = false)
                guide.pager.prefetchIptvZapPage(direction)
                guide.pager.drainPendingIptvZapInputs()
            }
            return
        }
        if (step > cats.size) {
            guide.iptvZapPendingInputs.clear()
            return
        }
        val category = adjacentIptvCategory(direction, step) ?: return
        guide.pager.requestIptvZapPage(category, 0, fromEnd = direction < 0) { channels, offset, total, returned, cats ->
            if (channels.isEmpty()) {
                requestAdjacentIptvCategory(direction, step + 1)
                return@requestIptvZapPage
            }
            guide.pager.installIptvZapWindow(channels, offset, total, returned, cats, false)
            switchToIptvChannel((if (direction > 0) host.iptvChannels.first() else host.iptvChannels.last()), checkpoint = false)
            guide.pager.prefetchIptvZapPage(direction)
            prefetchAdjacentIptvCategory(direction)
            guide.pager.drainPendingIptvZapInputs()
        }
    }

    // Loads the neighbouring category ahead of time once the zap window reaches its category edge.
    fun prefetchAdjacentIptvCategory(direction: Int, step: Int = 1) {
        if (guide.iptvZapCachedChannels.isNotEmpty() && guide.iptvZapCachedDirection != direction) {
            clearIptvZapBoundaryCache()
        }
        if (!guide.iptvZapPagingActive || guide.iptvZapRequestInFlight || guide.iptvZapCategory == null || guide.iptvZapCachedChannels.isNotEmpty()) return
        val edgeVisible = if (direction > 0) host.iptvChannels.lastOrNull()?.let {
            it.index == guide.iptvZapCategoryTotal - 1 && host.currentIptvIndex >= host.iptvChannels.size - 12
        } == true else host.iptvChannels.firstOrNull()?.let {
            it.index == 0 && host.currentIptvIndex <= 11
        } == true
        if (!edgeVisible) return
        val category = adjacentIptvCategory(direction, step) ?: return
        val originCategory = guide.iptvZapCategory
        guide.pager.requestIptvZapPage(category, 0, fromEnd = direction < 0) { channels, offset, total, returned, cats ->
            if (originCategory != guide.iptvZapCategory) return@requestIptvZapPage
            if (channels.isEmpty()) {
                prefetchAdjacentIptvCategory(direction, step + 1)
                return@requestIptvZapPage
            }
            guide.iptvZapCachedOriginCategory = originCategory
            guide.iptvZapCachedDirection = direction
            guide.iptvZapCachedChannels = channels
            guide.iptvZapCachedOffset = offset
            guide.iptvZapCachedTotal = total
            guide.iptvZapCachedCategory = returned
            guide.iptvZapCachedCategories = cats
            guide.pager.drainPendingIptvZapInputs()
        }
    }

    /**
     * The cache is used only if it was built from the current category for this direction. It is
     * cleared before installing, so the prefetch at the end can fill it for the new category.
     */
    fun consumeCachedAdjacentIptvCategory(direction: Int): Boolean {
        if (guide.iptvZapCachedOriginCategory != guide.iptvZapCategory ||
            guide.iptvZapCachedDirection != direction ||
            guide.iptvZapCachedChannels.isEmpty()) return false
        val channels = guide.iptvZapCachedChannels.toMutableList()
        val offset = guide.iptvZapCachedOffset
        val total = guide.iptvZapCachedTotal
        val category = guide.iptvZapCachedCategory
        val cats = guide.iptvZapCachedCategories
        clearIptvZapBoundaryCache()
        if (channels.isEmpty()) return false
        guide.pager.installIptvZapWindow(channels, offset, total, category, cats, false)
        val target = (if (direction > 0) host.iptvChannels.firstOrNull() else host.iptvChannels.lastOrNull()) ?: return false
        switchToIptvChannel(target, checkpoint = false)
        guide.pager.prefetchIptvZapPage(direction)
        prefetchAdjacentIptvCategory(direction)
        return true
    }

    /**
     * Direction 0 matches no zap direction, so an empty cache is never consumed.
     */
    fun clearIptvZapBoundaryCache() {
        guide.iptvZapCachedOriginCategory = null
        guide.iptvZapCachedDirection = 0
        guide.iptvZapCachedChannels = mutableListOf()
        guide.iptvZapCachedOffset = 0
        guide.iptvZapCachedTotal = 0
        guide.iptvZapCachedCategory = null
        guide.iptvZapCachedCategories = listOf()
    }
}
