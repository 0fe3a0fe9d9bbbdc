/*
 * Keeps a sliding window of IPTV channels for zapping and loads it page by page from the host side
 * through the player method channel. Every request goes through requestIptvZapPage, which uses an
 * in-flight flag and a request token stored on the guide controller, and passes both tokens and
 * the callbacks to a result handler object. A session starts in beginIptvCategoryZapSession or
 * bootstrapInitialIptvZapPaging, which install a first window anchored on the playing entry. The
 * window then grows through prefetchIptvZapPage and mergeIptvZapPage as the current channel nears
 * an edge. Zap inputs queued during a load are replayed afterwards, and if the first page fails
 * the list shown before the session is restored.
 */
package com.drasaza.app.tv

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.drasaza.app.MainActivity
import java.util.TreeMap

/**
 * Holds no state of its own: every flag, token, list and index it reads or writes lives on the
 * guide controller or the host.
 */
internal class TvIptvZapPager(
    internal val activity: AppCompatActivity,
    internal val host: TvIptvGuideController.Host,
    internal val guide: TvIptvGuideController
) {
    /**
     * Sends one zapPage browse request. The offset is clamped to zero or more. The new request
     * token and the UI context token are passed to the result handler so that a reply can be
     * matched to the request and UI context that produced it.
     */
    fun requestIptvZapPage(
        category: String?,
        offset: Int,
        anchor: IptvChannelEntry? = null,
        fromEnd: Boolean = false,
        onFailure: (() -> Unit)? = null,
        onLoaded: (List<IptvChannelEntry>, Int, Int, String?, List<String>) -> Unit
    ) {
        // While another request is pending, neither callback runs and the caller gets no signal.
        if (guide.iptvZapRequestInFlight) return
        // With no player channel, the call fails at once through onFailure and leaves the token
        // and the in-flight flag unchanged.
        val channel = MainActivity.androidTvPlayerChannel ?: run {
            onFailure?.invoke()
            return
        }
        val requestUiToken = guide.iptvUiContextToken
        val requestToken = ++guide.iptvZapRequestToken
        guide.iptvZapRequestInFlight = true
        channel.invokeMethod(
            "requestIptvBrowse",
            mapOf(
                "action" to "zapPage",
                "sourceId" to guide.iptvZapSourceId,
                "contentType" to guide.iptvZapContentType,
                "category" to category,
                "query" to "",
                "offset" to offset.coerceAtLeast(0),
                "limit" to guide.iptvZapPageSize,
                "anchorUrl" to anchor?.url,
                "anchorName" to anchor?.name,
                "fromEnd" to fromEnd
            ),
            TvIptvZapPagerRequestIptvZapPageClosure(requestToken, this, requestUiToken, onFailure, onLoaded)
        )
    }

    /**
     * Switches playback to the chosen entry at once, then asks for the page of its group that
     * contains it.
     */
    fun beginIptvCategoryZapSession(entry: IptvChannelEntry) {
        guide.commitIptvAllCategorySearch()
        val category = entry.group?.trim()?.takeIf { it.isNotEmpty() }
        val sourceId = host.iptvSourceId
        val sourceName = guide.iptvSourceName
        val contentType = guide.iptvContentType
        // A snapshot of the list shown before the session, restored if the first page fails or
        // does not contain the entry.
        val fallbackEntries = guide.iptvChannelAdapter?.entriesSnapshot().orEmpty()
        guide.iptvSelectedCategory = category
        guide.iptvGuideSearch?.setText("")
        guide.refreshIptvBrowserChrome()
        // Starting a new UI context and browse generation, with the zap pager as owner, separates
        // this session from earlier browse results.
        guide.iptvUiContextToken += 1
        guide.iptvZapOwnsUiContext = true
        guide.iptvBrowseToken += 1
        guide.iptvZapPagingActive = true
        guide.iptvZapCategory = category
        guide.iptvZapSourceId = sourceId
        guide.iptvZapSourceName = sourceName
        guide.iptvZapContentType = contentType
        guide.iptvZapCategories = guide.iptvCategories.toMutableList()
        guide.iptvZapCategoryTotal = 1
        guide.iptvZapPendingInputs.clear()
        guide.iptvGuideUsesZapWindow = false
        // Bumping the token and clearing the flag keeps an older pending request from blocking the
        // page request below, because requestIptvZapPage returns early while the flag is set.
        guide.iptvZapRequestToken += 1
        guide.iptvZapRequestInFlight = false
        guide.navigator.clearIptvZapBoundaryCache()
        guide.navigator.switchToIptvChannel(entry, false)
        requestIptvZapPage(
            category = category,
            offset = 0,
            anchor = entry,
            onFailure = {
                restoreIptvZapBootstrapFallback(entry, fallbackEntries)
            }
        ) { channels, offset, total, resolvedCategory, categories ->
            val mounted = channels.any { it.url == entry.url && it.name == entry.name }
            if (channels.isNotEmpty() && mounted) {
                installIptvZapWindow(
                    channels = channels,
                    offset = offset,
                    total = total,
                    category = resolvedCategory,
                    categories = categories,
                    anchored = true
                )
                // Inputs queued while the page loaded are replayed only after the window exists.
                drainPendingIptvZapInputs()
                prefetchIptvZapPage(direction = 1)
                guide.navigator.prefetchAdjacentIptvCategory(1)
            } else {
                restoreIptvZapBootstrapFallback(entry, fallbackEntries)
            }
        }
    }

    /**
     * Runs only for live entries while the content type is live. A group that is blank after
     * trimming, such as "  ", falls back to the selected category.
     */
    fun bootstrapInitialIptvZapPaging(entry: IptvChannelEntry) {
        if (!entry.isLive || guide.iptvContentType != "live") return
        val category = entry.group?.trim()?.takeIf { it.isNotEmpty() } ?: guide.iptvSelectedCategory
        guide.iptvSelectedCategory = category
        guide.iptvZapCategory = category
        guide.refreshIptvBrowserChrome()
        requestIptvZapPage(
            category = category,
            offset = 0,
            anchor = entry
        ) { channels, offset, total, resolvedCategory, categories ->
            val currentEntry = host.iptvChannels.getOrNull(host.currentIptvIndex)
            // Compares the entry playing now on the host with the one the request was anchored on.
            if (currentEntry == null || currentEntry.url != entry.url || currentEntry.name != entry.name) {
                // The user moved on while the page loaded; restart paging from the channel now playing.
                if (currentEntry?.isLive == true && guide.iptvZapOwnsUiContext) {
                    // Restarts only when the new entry is live and the zap pager owns the UI
                    // context. Otherwise the reply is ignored.
                    bootstrapInitialIptvZapPaging(currentEntry)
                }
                return@requestIptvZapPage
            }
            val mounted = channels.isNotEmpty() &&
                channels.any { it.url == currentEntry.url && it.name == currentEntry.name }
            // If the page lacks the playing entry, nothing is installed and paging is not switched
            // on here.
            if (mounted) {
                guide.iptvZapPagingActive = true
                installIptvZapWindow(
                    channels = channels,
                    offset = offset,
                    total = total,
                    category = resolvedCategory,
                    categories = categories,
                    anchored = true
                )
                guide.navigator.updateIptvEpisodeControls()
                prefetchIptvZapPage(direction = 1)
                guide.navigator.prefetchAdjacentIptvCategory(1)
            }
        }
    }

    /**
     * The new token sets any pending reply apart from later requests, and clearing the flag lets a
     * new request start at once.
     */
    fun disableIptvZapPaging() {
        guide.iptvZapPagingActive = false
        guide.iptvZapRequestToken++
        guide.iptvZapRequestInFlight = false
        guide.iptvZapPendingInputs.clear()
        guide.navigator.clearIptvZapBoundaryCache()
    }

    /**
     * Replaces the whole list with a page. When anchored, the previously current entry stays
     * current by matching url and name. When not anchored, the current position is checkpointed
     * first and the first entry becomes current.
     */
    fun installIptvZapWindow(
        channels: List<IptvChannelEntry>,
        offset: Int,
        total: Int,
        category: String?,
        categories: List<String>,
        anchored: Boolean
    ) {
        // Compared before the category field is overwritten below, so a category change clears the
        // cached boundaries.
        if (category != guide.iptvZapCategory) {
            guide.navigator.clearIptvZapBoundaryCache()
        }
        val previous = host.iptvChannels.getOrNull(host.currentIptvIndex)
        previous?.isCurrent = false
        if (!anchored) {
            guide.navigator.checkpointCurrentIptvPosition()
        }
        // The index is the position within the whole category: a page at offset 200 numbers its
        // entries 200, 201 and so on.
        channels.forEachIndexed { index, channel ->
            channel.index = offset + index
            channel.isCurrent = anchored &&
                previous != null &&
                channel.url == previous.url &&
                channel.name == previous.name
        }
        guide.iptvZapCategory = category
        guide.iptvZapCategoryTotal = total
        // An empty category list keeps the lists already stored.
        if (categories.isNotEmpty()) {
            guide.iptvZapCategories = categories.toMutableList()
            guide.iptvCategories = categories.toMutableList()
        }
        guide.iptvSelectedCategory = category
        host.iptvChannels = channels
        guide.iptvBrowseChannels = channels.toMutableList()
        guide.iptvGuideUsesZapWindow = true
        host.currentIptvIndex = channels.indexOfFirst { it.isCurrent }.takeIf { it >= 0 } ?: 0
        // When anchored but the previous channel is not on the page, the entry at index 0 is
        // marked current so that one entry is always current.
        if (anchored && channels.isNotEmpty() && channels.none { it.isCurrent }) {
            channels[host.currentIptvIndex].isCurrent = true
        }
        guide.iptvChannelAdapter?.updateChannels(channels)
        guide.refreshIptvBrowserChrome()
        host.updateIptvGuideCurrentName()
        host.iptvZapBannerController.refreshIptvZapBannerPosition()
    }

    /**
     * Adds a page to the existing window. The page is dropped if paging stopped or the category
     * changed while it loaded.
     */
    fun mergeIptvZapPage(
        page: List<IptvChannelEntry>,
        offset: Int,
        total: Int,
        category: String?,
        categories: List<String>
    ) {
        if (!guide.iptvZapPagingActive || category != guide.iptvZapCategory) return
        val previous = host.iptvChannels.getOrNull(host.currentIptvIndex)
        page.forEachIndexed { index, channel ->
            channel.index = offset + index
        }
        // Entries are keyed by their category index so a new page replaces overlapping ones.
        val merged = TreeMap<Int, IptvChannelEntry>()
        // Window entries go in first and page entries second, so the page wins on a shared index.
        // A window of 100 to 149 plus a page at offset 150 with 50 entries gives 100 to 199.
        host.iptvChannels.forEach { merged[it.index] = it }
        page.forEach { merged[it.index] = it }
        val mergedList = merged.values.toMutableList()
        // The current flag is recomputed from the url and name of the entry that was current
        // before the merge.
        mergedList.forEach { channel ->
            channel.isCurrent = previous != null &&
                channel.url == previous.url &&
                channel.name == previous.name
        }
        guide.iptvZapCategoryTotal = total
        if (categories.isNotEmpty()) {
            guide.iptvZapCategories = categories.toMutableList()
            guide.iptvCategories = categories.toMutableList()
        }
        val bounded = boundedHiddenIptvZapWindow(mergedList)
        host.iptvChannels = bounded
        guide.iptvBrowseChannels = bounded.toMutableList()
        guide.iptvGuideUsesZapWindow = true
        host.currentIptvIndex = bounded.indexOfFirst { it.isCurrent }.takeIf { it >= 0 } ?: 0
        guide.iptvChannelAdapter?.updateChannels(bounded)
        guide.refreshIptvBrowserChrome()
        host.iptvZapBannerController.refreshIptvZapBannerPosition()
    }

    /**
     * Trims only while the guide is hidden and the list is longer than the limit. With a limit of
     * 100, a size of 150 and the current entry at 120, start = 120 - 50 = 70, clamped to 0..50, so
     * the window keeps 50 to 149.
     */
    fun boundedHiddenIptvZapWindow(channels: List<IptvChannelEntry>): List<IptvChannelEntry> {
        if (guide.iptvGuideVisible || channels.size <= guide.iptvZapMaxHiddenWindow) return channels
        // Keep the hidden window centred on the current channel.
        val currentAnchor = channels.indexOfFirst { it.isCurrent }.takeIf { it >= 0 } ?: 0
        val start = (currentAnchor - guide.iptvZapMaxHiddenWindow / 2)
            .coerceIn(0, channels.size - guide.iptvZapMaxHiddenWindow)
        return channels.subList(start, start + guide.iptvZapMaxHiddenWindow).toMutableList()
    }

    /**
     * A positive direction loads after the window and any other direction loads before it. Force
     * skips the distance check, but the window must still stop short of the total or start above
     * 0.
     */
    fun prefetchIptvZapPage(direction: Int, force: Boolean = false) {
        if (!guide.iptvZapPagingActive || guide.iptvZapRequestInFlight || host.iptvChannels.isEmpty()) return
        val first = host.iptvChannels.first().index
        val last = host.iptvChannels.last().index
        // Load another page once the current channel is within 12 entries of the window edge.
        val shouldLoad = if (direction > 0) {
            last + 1 < guide.iptvZapCategoryTotal &&
                (force || host.currentIptvIndex >= host.iptvChannels.size - 12)
        } else {
            first > 0 && (force || host.currentIptvIndex <= 11)
        }
        if (!shouldLoad) return
        // Going backward, the offset is clamped at 0: with the first index at 30 and a page size
        // of 50, the request starts at 0, and the merge replaces the overlapping entries.
        val offset = if (direction > 0) {
            last + 1
        } else {
            (first - guide.iptvZapPageSize).coerceAtLeast(0)
        }
        requestIptvZapPage(
            category = guide.iptvZapCategory,
            offset = offset
        ) { channels, loadedOffset, total, category, categories ->
            mergeIptvZapPage(channels, loadedOffset, total, category, categories)
            drainPendingIptvZapInputs()
        }
    }

    /**
     * The queue holds at most 24 inputs, and extra inputs are dropped. Any direction of 0 or more
     * is stored as 1, and any negative direction as -1.
     */
    fun queuePendingIptvZapInput(direction: Int) {
        if (guide.iptvZapPendingInputs.size >= 24) return
        guide.iptvZapPendingInputs.addLast(if (direction >= 0) 1 else -1)
    }

    fun drainPendingIptvZapInputs() {
        // The flag makes a nested call return at once instead of draining the same queue a second
        // time. The finally block resets it even if a zap throws.
        if (guide.iptvZapDrainingInputs) return
        guide.iptvZapDrainingInputs = true
        try {
            // Stop as soon as a zap starts a page request; the rest drains when it completes.
            while (guide.iptvZapPendingInputs.isNotEmpty()) {
                val direction = guide.iptvZapPendingInputs.removeFirst()
                guide.navigator.zapIptvChannel(direction)
                if (guide.iptvZapRequestInFlight) break
            }
        } finally {
            guide.iptvZapDrainingInputs = false
        }
    }

    /**
     * Asks the host for the live page around a channel number. Unlike requestIptvZapPage, it does
     * not wait for a pending request: it takes a new token and sets the in-flight flag itself.
     */
    fun requestIptvChannelJump(channelNumber: Int) {
        val channel = MainActivity.androidTvPlayerChannel ?: run {
            Toast.makeText(activity, "Channel lookup is unavailable", Toast.LENGTH_SHORT).show()
            return
        }
        val requestToken = ++guide.iptvZapRequestToken
        guide.iptvZapRequestInFlight = true
        channel.invokeMethod(
            "requestIptvBrowse",
            mapOf(
                "action" to "channelNumber",
                "sourceId" to guide.iptvZapSourceId,
                "contentType" to "live",
                "channelNumber" to channelNumber,
                "limit" to guide.iptvZapPageSize
            ),
            TvIptvZapPagerRequestIptvChannelJumpClosure(requestToken, this, channelNumber)
        )
    }

    fun trimHiddenIptvZapWindow() {
        if (!guide.iptvZapPagingActive || host.iptvChannels.size <= guide.iptvZapMaxHiddenWindow) return
        val bounded = boundedHiddenIptvZapWindow(host.iptvChannels)
        // The bounding returns the list unchanged while the guide is visible, so the sizes match
        // and nothing is replaced.
        if (bounded.size == host.iptvChannels.size) return
        host.iptvChannels = bounded
        guide.iptvBrowseChannels = bounded.toMutableList()
        host.currentIptvIndex = bounded.indexOfFirst { it.isCurrent }.takeIf { it >= 0 } ?: 0
        // The adapter is updated only when the guide is showing the zap window.
        if (guide.iptvGuideUsesZapWindow) guide.iptvChannelAdapter?.updateChannels(bounded)
    }

    /**
     * Puts back the list from before the session. This happens only if the selected entry is still
     * current, so a user who has already zapped elsewhere is left alone.
     */
    fun restoreIptvZapBootstrapFallback(
        selected: IptvChannelEntry,
        fallbackChannels: List<IptvChannelEntry>
    ) {
        val current = host.iptvChannels.getOrNull(host.currentIptvIndex)
        if (current?.url != selected.url || current.name != selected.name) return
        disableIptvZapPaging()
        // An empty snapshot is replaced by the selected entry alone.
        val restored = fallbackChannels.ifEmpty { listOf(selected) }
        restored.forEachIndexed { index, channel ->
            channel.index = index
            channel.isCurrent = channel.url == selected.url && channel.name == selected.name
        }
        val mounted = mutableListOf<IptvChannelEntry>().apply { addAll(restored) }
        // If the snapshot lacks the selected entry, it is appended as current with the next index:
        // after 10 entries, its index is 10.
        if (mounted.none { it.isCurrent }) {
            selected.index = mounted.size
            selected.isCurrent = true
            mounted.add(selected)
        }
        host.iptvChannels = mounted
        host.currentIptvIndex = mounted.indexOfFirst { it.isCurrent }.takeIf { it >= 0 } ?: 0
        guide.iptvBrowseChannels = mounted.toMutableList()
        guide.iptvGuideUsesZapWindow = false
        guide.iptvChannelAdapter?.updateChannels(mounted)
        guide.refreshIptvBrowserChrome()
    }
}
