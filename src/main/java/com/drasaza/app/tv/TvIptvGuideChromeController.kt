/*
 * Drives two guide overlays, a Now Playing bar for the current channel and a schedule pane for one
 * channel, both filled with EPG data fetched from the Dart side through requestIptvEpg.
 * showIptvSchedulePane resets the pane and shows a loading state, then asks for the full schedule;
 * the parsed programmes are kept whole and selectIptvEpgDay filters them by calendar day.
 * updateIptvGuideCurrentName paints the bar and calls ensureIptvChannelEpg, which caches now/next
 * data on the channel entry itself and then repaints the header, start-over button and zap banner.
 * iptvEpgToken is bumped on every open and close, so schedule replies that arrive late are
 * dropped. Replies and timeouts are posted to the host's browse handler.
 */
package com.drasaza.app.tv

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drasaza.app.MainActivity
import com.drasaza.app.R
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Chrome overlays used by the IPTV guide: the Now Playing info bar and the EPG schedule pane,
 * plus the focus helpers the guide code shares.
 */
class TvIptvGuideChromeController(
        private val activity: AppCompatActivity,
        private val host: Host
) {
  /**
   * What the controller reads from its owner: the channel list and current index, the fallback
   * source id, the browse handler, and the sibling controllers it refreshes after EPG data
   * arrives.
   */
  interface Host {
    val iptvSources: List<IptvSourceEntry>
    val iptvChannels: List<IptvChannelEntry>
    /**
     * May be outside the channel list; every use here checks it against 0 until size or uses
     * getOrNull before indexing.
     */
    val currentIptvIndex: Int
    /**
     * Sent as the request's sourceId only when the channel entry carries none of its own.
     */
    val iptvSourceId: String?
    val guideStyle: GuideStyle
    val guideTokens: GuideTokens?

    val iptvBrowseHandler: Handler
    val iptvGuideController: TvIptvGuideController
    val iptvZapBannerController: TvIptvZapBannerController
    val iptvStartOverController: TvIptvStartOverController
    val iptvRecordingActionsController: TvIptvRecordingActionsController

    fun dp(value: Int): Int
    fun guideTypeface(fontName: String?): Typeface
  }

  internal var iptvGuideCurrentName: TextView? = null
  internal var iptvGuideCurrentGroup: TextView? = null
  internal var iptvGuideCurrentEpg: TextView? = null
  internal var iptvGuideNowLetter: TextView? = null
  internal var iptvGuideNowLogo: ImageView? = null
  /**
   * Container of the Now Playing bar; it is hidden while the schedule pane is open, so the two
   * never show at once.
   */
  internal var iptvGuideNowPlaying: View? = null
  internal val overlay = TvIptvGuideOverlayBuilder(activity, host, this)
  internal val pickers = TvIptvGuidePickers(activity, host, this)
  internal var iptvEpgPanel: View? = null
  internal var iptvEpgChannelName: TextView? = null
  internal var iptvEpgChannelGroup: TextView? = null
  internal var iptvEpgDate: TextView? = null
  internal var iptvEpgList: RecyclerView? = null
  internal var iptvEpgEmpty: View? = null
  internal var iptvEpgLoading: View? = null
  internal var iptvEpgLetter: TextView? = null
  internal var iptvEpgLogo: ImageView? = null
  internal var iptvEpgAdapter: IptvEpgAdapter? = null
  internal var iptvEpgEntry: IptvChannelEntry? = null
  /**
   * The whole parsed schedule across all days; selectIptvEpgDay filters it, so it is cleared on
   * every open and close to stop one channel's programmes showing under another.
   */
  private var iptvEpgPrograms: List<IptvEpgProgram> = emptyList()
  /**
   * Day relative to today; the day buttons cover -3 to 2.
   */
  private var iptvEpgDayOffset = 0
  internal var iptvEpgVisible = false
  /**
   * Generation counter; a schedule reply whose captured value no longer matches belongs to an
   * earlier open and is ignored.
   */
  internal var iptvEpgToken = 0

  fun showIptvSchedulePane(entry: IptvChannelEntry) {
    // Pre-increment, so this open's token differs from any earlier request still in flight.
    val token = ++iptvEpgToken
    iptvEpgEntry = entry
    iptvEpgVisible = true
    iptvGuideNowPlaying?.apply { visibility = View.GONE }
    iptvEpgDayOffset = 0
    iptvEpgPrograms = emptyList()
    iptvEpgPanel?.apply { visibility = View.VISIBLE }
    iptvEpgLoading?.apply { visibility = View.VISIBLE }
    iptvEpgEmpty?.apply { visibility = View.GONE }
    iptvEpgList?.apply { visibility = View.GONE }
    iptvEpgChannelName?.apply { text = entry.displayName }
    iptvEpgChannelGroup?.apply {
      // Example: group "News", channelNumber null, index 4 gives "News · Channel 5"; with a null
      // group only "Channel 5" remains.
      text =
              listOfNotNull(entry.group, "Channel ${entry.channelNumber ?: (1 + entry.index)}")
                      .joinToString(" · ")
    }
    paintIptvEpgLogo(entry)
    // With no programmes yet this hides the list, and the empty placeholder stays hidden because
    // loading is visible; the date shows today and focus does not move.
    selectIptvEpgDay(0, false)
    requestIptvEpg(
            entry,
            wantSchedule = true,
            callback = { response ->
              // Ignore stale responses once the pane was closed or reopened.
              if (token == iptvEpgToken &&
                              !activity.isFinishing &&
                              !activity.isDestroyed &&
                              host.iptvGuideController.iptvGuideVisible &&
                              iptvEpgVisible
              ) {
                // Items lacking a non-blank title, a numeric startMs or a numeric stopMs are
                // dropped; a blank description becomes null and hasArchive counts only when it is
                // Boolean true. A null reply after a failure or timeout yields an empty list.
                val schedule = response?.get("schedule") as? List<*>
                iptvEpgPrograms =
                        schedule
                                ?.mapNotNull { it as? Map<String, Any?> }
                                ?.mapNotNull { item ->
                                  val title =
                                          (item["title"] as? String)?.takeUnless { it.isBlank() }
                                                  ?: return@mapNotNull null
                                  val startMs =
                                          (item["startMs"] as? Number)?.toLong()
                                                  ?: return@mapNotNull null
                                  val stopMs =
                                          (item["stopMs"] as? Number)?.toLong()
                                                  ?: return@mapNotNull null
                                  val description =
                                          (item["description"] as? String)?.takeUnless { it.isBlank() }
                                  IptvEpgProgram(
                                          title,
                                          description,
                                          startMs,
                                          stopMs,
                                          item["hasArchive"] == true
                                  )
                                }
                                ?: emptyList()
                // Loading is hidden first so selectIptvEpgDay can show the empty placeholder when
                // the day has no programmes.
                iptvEpgLoading?.visibility = View.GONE
                // Uses the stored offset rather than 0, so a day picked while loading is kept, and
                // this time focuses the live programme.
                selectIptvEpgDay(iptvEpgDayOffset)
              }
            }
    )
  }

  /**
   * Asks the Dart side for a channel's EPG: `requestIptvEpg` → {now: {title, startMs, stopMs,
   * hasArchive}, next: {title, startMs}, schedule: [{title, description, startMs, stopMs,
   * hasArchive}] when [wantSchedule]}; [wantCatchupUrl] also asks for the catch-up flags of the
   * now-programme. [callback] runs once on the main thread, with null on failure or after 15 s.
   */
  fun requestIptvEpg(
          entry: IptvChannelEntry,
          wantSchedule: Boolean,
          wantCatchupUrl: Boolean = false,
          callback: (Map<String, Any?>?) -> Unit
  ) {
    // Without a channel the callback runs at once on the caller's thread instead of being posted.
    val channel = MainActivity.androidTvPlayerChannel ?: return callback(null)
    // Both the timeout and the reply go through answer, which posts to the handler, so this flag
    // is checked and set on one thread and whichever arrives second does nothing.
    var answered = false
    fun answer(response: Map<String, Any?>?) {
      host.iptvBrowseHandler.post {
        if (answered) return@post
        answered = true
        callback(response)
      }
    }
    // The timer is not cancelled after a reply; when it fires, answered is already true and it is
    // ignored.
    host.iptvBrowseHandler.postDelayed({ answer(null) }, 15_000L)
    channel.invokeMethod(
            "requestIptvEpg",
            mapOf(
                    "channelUrl" to entry.url,
                    "channelName" to entry.name,
                    "channelNumber" to entry.channelNumber,
                    "sourceId" to (entry.sourceId ?: host.iptvSourceId),
                    "httpHeaders" to entry.httpHeaders,
                    "schedule" to wantSchedule,
                    "catchup" to wantCatchupUrl
            ),
            object : MethodChannel.Result {
              @Suppress("UNCHECKED_CAST")
              override fun success(result: Any?) = answer(result as? Map<String, Any?>)
              override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(null)
              override fun notImplemented() = answer(null)
            }
    )
  }

  fun hideIptvEpgPane() {
    // Bumping the token makes any schedule reply still in flight fail its token check.
    iptvEpgToken++
    iptvEpgVisible = false
    iptvEpgEntry = null
    iptvEpgPanel?.apply { visibility = View.GONE }
    iptvGuideNowPlaying?.apply {
      // The bar comes back only while the guide is visible and the current index points at a real
      // channel; otherwise it stays hidden.
      val visible =
              host.iptvGuideController.iptvGuideVisible && run {
                val total = host.iptvChannels.size
                host.currentIptvIndex in 0 until total
              }
      visibility = if (visible) View.VISIBLE else View.GONE
    }
    iptvEpgPrograms = emptyList()
    iptvEpgAdapter?.updatePrograms(iptvEpgPrograms)
  }

  fun isFocusInIptvEpgPanel(): Boolean {
    // Walks from the focused view up through its parents, comparing each to the panel by identity,
    // until a parent is no longer a View (the top of the hierarchy).
    var focus = activity.currentFocus ?: return false
    val panel = iptvEpgPanel ?: return false
    while (true) {
      if (focus === panel) return true
      val parent = focus.parent
      if (parent is View) {
        focus = parent
      } else break
    }
    return false
  }

  /**
   * Android's DateFormat follows the device's locale and 12/24-hour setting, so the same time may
   * read "21:00" or "9:00 PM".
   */
  fun formatEpgTime(ms: Long): String = DateFormat.getTimeFormat(activity).format(Date(ms))

  fun paintIptvEpgLogo(entry: IptvChannelEntry) {
    // Placeholder letter: the first character of the name, upper-cased with the root locale so it
    // does not depend on the device language; an empty name gives "?".
    val letter =
            entry.name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
    val logoUrl = entry.logoUrl
    if (!logoUrl.isNullOrEmpty()) {
      iptvEpgLetter?.apply { visibility = View.GONE }
      iptvEpgLogo?.apply { visibility = View.VISIBLE }
      // Captured as non-null so the failure callback hides the same view the load went into.
      val logoView = iptvEpgLogo ?: return
      Glide.with(activity)
              .load(entry.logoUrl)
              .centerInside()
              .listener(
                      object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                        ): Boolean {
                          logoView.visibility = View.GONE
                          iptvEpgLetter?.apply {
                            text = letter
                            visibility = View.VISIBLE
                          }
                          // Returning true tells Glide the failure is handled, so it sets no error
                          // drawable and the letter shows instead.
                          return true
                        }

                        override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                        ): Boolean = false
                      }
              )
              .into(logoView)
    } else {
      iptvEpgLogo?.apply { visibility = View.GONE }
      iptvEpgLetter?.apply {
        text = letter
        visibility = View.VISIBLE
      }
    }
  }

  fun selectIptvEpgDay(offset: Int, focusCurrent: Boolean = true) {
    iptvEpgDayOffset = offset
    val cal = Calendar.getInstance()
    // Calendar.add rolls across months and years, and the filter compares both YEAR and
    // DAY_OF_YEAR; example: offset -1 on 1 January selects 31 December of the previous year.
    cal.add(Calendar.DAY_OF_YEAR, offset)
    val selectedYear = cal.get(Calendar.YEAR)
    val selectedDay = cal.get(Calendar.DAY_OF_YEAR)
    val filtered = mutableListOf<IptvEpgProgram>()
    for (prog in iptvEpgPrograms) {
      // Programmes are placed by their start time in the default time zone, so one running from
      // 23:30 to 00:30 appears only on the earlier day.
      val pCal = Calendar.getInstance().apply { timeInMillis = prog.startMs }
      if (pCal.get(Calendar.YEAR) == selectedYear &&
                      pCal.get(Calendar.DAY_OF_YEAR) == selectedDay
      ) {
        filtered.add(prog)
      }
    }
    iptvEpgDate?.text =
            SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(cal.time)
    iptvEpgAdapter?.updatePrograms(filtered)
    iptvEpgList?.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    // The empty placeholder only shows after loading has finished; during loading an empty day
    // shows neither list nor placeholder.
    iptvEpgEmpty?.visibility =
            if (filtered.isEmpty() && iptvEpgLoading?.visibility != View.VISIBLE) View.VISIBLE
            else View.GONE
    // Buttons are looked up on each call and missing ones are skipped; only the button whose value
    // equals the offset is selected, so an offset outside -3 to 2 selects none.
    listOf(
                    -3 to activity.findViewById<AppCompatButton>(R.id.iptv_epg_day_three_ago),
                    -2 to activity.findViewById<AppCompatButton>(R.id.iptv_epg_day_two_ago),
                    -1 to activity.findViewById<AppCompatButton>(R.id.iptv_epg_day_yesterday),
                    0 to activity.findViewById<AppCompatButton>(R.id.iptv_epg_day_today),
                    1 to activity.findViewById<AppCompatButton>(R.id.iptv_epg_day_tomorrow),
                    2 to activity.findViewById<AppCompatButton>(R.id.iptv_epg_day_later)
            )
            .forEach { (value, button) -> button?.isSelected = value == offset }
    // Scroll to the currently-playing programme (defaults to position 0 if no "now" row exists)
    if (focusCurrent && filtered.isNotEmpty()) {
      val now = System.currentTimeMillis()
      // Only look for programmes that are strictly live (started and not yet ended).
      val nowIdx = filtered.indexOfFirst { p -> p.startMs <= now && now < p.stopMs }
      val targetIdx = if (nowIdx >= 0) nowIdx else 0
      iptvEpgList?.scrollToPosition(targetIdx)
      // Focus is requested in a later message so the scroll can lay the row out first; if no
      // holder exists by then, focus stays where it was.
      iptvEpgList?.post(
              Runnable {
                iptvEpgList?.findViewHolderForAdapterPosition(targetIdx)?.itemView?.requestFocus()
              })
    }
  }

  /** Update Now Playing info bar text. Suppressed while the EPG panel is open. */
  fun updateIptvGuideCurrentName() {
    val total = host.iptvChannels.size
    // An index outside the list, including -1, hides the bar and skips all EPG work.
    if (host.currentIptvIndex !in 0 until total) {
      iptvGuideNowPlaying?.apply { visibility = View.GONE }
      return
    }
    val entry = host.iptvChannels[host.currentIptvIndex]
    iptvGuideCurrentName?.text = entry.displayName
    iptvGuideNowPlaying?.apply { visibility = if (iptvEpgVisible) View.GONE else View.VISIBLE }
    val group = entry.group
    if (!group.isNullOrEmpty()) {
      iptvGuideCurrentGroup?.apply {
        text = group
        visibility = View.VISIBLE
      }
    } else {
      iptvGuideCurrentGroup?.apply { visibility = View.GONE }
    }
    // The header is painted at once from whatever is cached on the entry; ensureIptvChannelEpg
    // repaints it if a fetch completes.
    updateIptvGuideEpgHeader()
    ensureIptvChannelEpg(entry)
    // Same letter fallback as paintIptvEpgLogo, shown when there is no logo URL or its load fails.
    val letter = entry.name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
    val logoUrl = entry.logoUrl
    if (!logoUrl.isNullOrEmpty()) {
      iptvGuideNowLetter?.apply { visibility = View.GONE }
      iptvGuideNowLogo?.apply { visibility = View.VISIBLE }
      Glide.with(activity)
              .load(entry.logoUrl)
              .centerInside()
              .listener(
                      object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                        ): Boolean {
                          iptvGuideNowLogo?.apply { visibility = View.GONE }
                          iptvGuideNowLetter?.apply {
                            text = letter
                            visibility = View.VISIBLE
                          }
                          return true
                        }

                        override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                        ): Boolean = false
                      }
              )
              .into(iptvGuideNowLogo!!)
    } else {
      iptvGuideNowLogo?.apply { visibility = View.GONE }
      iptvGuideNowLetter?.apply {
        text = letter
        visibility = View.VISIBLE
      }
    }
  }

  /** Resolve the focused guide row's entry, or null if the list has no focus. */
  fun focusedIptvGuideEntry(): IptvChannelEntry? {
    val list = host.iptvGuideController.iptvGuideList ?: return null
    val focused = list.focusedChild ?: return null
    val holder = list.getChildViewHolder(focused) ?: return null
    val position = holder.bindingAdapterPosition
    // NO_POSITION occurs while the focused row is being removed or its adapter update is still
    // pending layout.
    if (position == RecyclerView.NO_POSITION) return null
    return host.iptvGuideController.iptvChannelAdapter?.entryAt(position)
  }

  /**
   * Render the now/next programme line under the Now Playing channel name ("Now: X › Next:
   * Y"). Hidden when the current channel has no now-programme.
   */
  fun updateIptvGuideEpgHeader() {
    // Does nothing if the header view was never assigned.
    val epg = iptvGuideCurrentEpg ?: return
    val entry = host.iptvChannels.getOrNull(host.currentIptvIndex)
    val now = entry?.epgNowTitle
    if (entry == null || now == null) {
      epg.visibility = View.GONE
      return
    }
    // Example: now "News", next "Weather" gives "Now: News   ›   Next: Weather"; with no next
    // title only "Now: News".
    val line = buildString {
      append("Now: $now")
      val next = entry.epgNextTitle
      if (next != null) append("   ›   Next: $next")
    }
    epg.text = line
    epg.visibility = View.VISIBLE
  }

  /**
   * Fetch the now/next programme for a live channel and store it on the channel entry. Skipped
   * while a request is pending; fetched again once the cached programme has ended or while the
   * current channel still lacks catch-up metadata.
   */
  fun ensureIptvChannelEpg(entry: IptvChannelEntry) {
    // Non-live channels are never fetched, and epgLoading stops a second request while one is
    // pending.
    if (!entry.isLive || entry.epgLoading) return
    // Refetch when the cached programme has ended, or the current channel lacks catch-up metadata.
    val cacheExpired =
            entry.epgLoaded && entry.epgNowStopMs > 0L && entry.epgNowStopMs < System.currentTimeMillis()
    val needsPlaybackUrl = entry.isCurrent && !entry.epgCatchupMetadataLoaded
    if (entry.epgLoaded && !cacheExpired && !needsPlaybackUrl) return
    val base = entry.url
    // Only URLs starting with "http" (which includes https) are fetched; other entries keep no EPG
    // data.
    if (!base.startsWith("http")) return
    // requestIptvEpg calls back on failure and timeout too, so this flag is cleared on those paths
    // as well.
    entry.epgLoading = true
    // Catch-up flags are asked for only when the entry is current at request time; the value is
    // captured so the callback knows what was asked for.
    val includeEnvelope = entry.isCurrent
    requestIptvEpg(entry, wantSchedule = false, wantCatchupUrl = includeEnvelope) { response ->
      entry.epgLoading = false
      // Marked loaded even after a failed request; the now/next fields then fall back to null and
      // 0.
      entry.epgLoaded = true
      entry.epgCatchupMetadataLoaded = includeEnvelope
      val now = response?.get("now") as? Map<String, Any?>
      val nowTitle = now?.get("title") as? String
      entry.epgNowTitle = if (nowTitle.isNullOrBlank()) null else nowTitle
      entry.epgNowStartMs = (now?.get("startMs") as? Number)?.toLong() ?: 0L
      entry.epgNowStopMs = (now?.get("stopMs") as? Number)?.toLong() ?: 0L
      entry.epgNowHasArchive = now?.get("hasArchive") == true
      // No archive reported: request the catch-up metadata again after a minute.
      if (includeEnvelope && !entry.epgNowHasArchive) {
        host.iptvBrowseHandler.postDelayed(
                {
                  entry.epgCatchupMetadataLoaded = false
                  if (entry.isCurrent && !activity.isFinishing && !activity.isDestroyed) {
                    ensureIptvChannelEpg(entry)
                  }
                },
                60000L
        )
      }
      val next = response?.get("next") as? Map<String, Any?>
      val nextTitle = next?.get("title") as? String
      entry.epgNextTitle = if (nextTitle.isNullOrBlank()) null else nextTitle
      entry.epgNextStartMs = (next?.get("startMs") as? Number)?.toLong() ?: 0L
      // Without a now-programme the result expires within a minute (or when the next
      // programme starts), so it is fetched again.
      if (entry.epgNowTitle == null) {
        // Example: with no now title and the next programme 20 s away, the stop time becomes that
        // start; if it is 5 minutes away or unknown, it becomes now plus 60 s, so cacheExpired
        // turns true and a later call fetches again.
        val fallbackStop = System.currentTimeMillis() + 60_000L
        entry.epgNowStopMs = if (entry.epgNextStartMs > 0) entry.epgNextStartMs.coerceAtMost(fallbackStop) else fallbackStop
      }
      // Refresh the guide list row for this entry
      host.iptvGuideController.iptvChannelAdapter?.notifyEpgFor(entry)
      // If this is still the current channel, update the Now Playing bar and zap banner
      if (entry.isCurrent) {
        // The header, start-over button and zap banner are repainted only for the current channel;
        // other entries just refresh their guide row.
        updateIptvGuideEpgHeader()
        host.iptvStartOverController.updateIptvStartOverButton(entry)
        val zapBanner = host.iptvZapBannerController.iptvZapBanner
        if (zapBanner?.visibility == View.VISIBLE)
                host.iptvZapBannerController.paintIptvZapBannerEpg(entry)
        // Follow up with a request that includes the catch-up metadata.
        if (!includeEnvelope) ensureIptvChannelEpg(entry)
      }
    }
  }

}
