/*
 * Builds the text shown in the OTT dock's identity block and extras row for the current playback
 * item. updateTitle fills the host's title view, episode badge and rating. When the OTT skin is
 * installed it then calls updateOttIdentity. That method picks either the movie fallback or a
 * per-skin series layout, and always finishes by calling updateOttExtras, which fills the quality
 * chips, rating chip, metadata line and Ticket eyebrow from dockTagsFor. The view fields and
 * ottShowName are read here but never assigned in this class, so views that are still null are
 * skipped. The tag detection result for the last title is memoized in the two cache fields.
 */
package com.drasaza.app.tv

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import java.net.URLDecoder
import java.util.Locale

/**
 * Identity layer for the OTT dock controls skins.
 *
 * Owns the dock format-tag detection, the per-skin formatting of the identity block (identity
 * title, subtitle, eyebrow line, episode badge/divider), and the extras presentation (quality
 * chips, star rating, metadata line, ticket eyebrow).
 *
 * The resolved show title lives here ([ottShowName], `@Volatile`); everything else is read
 * through the [TvControlsOverlayController.Host].
 */
internal class TvDockIdentityPresenter(
        private val host: TvControlsOverlayController.Host,
) {

        /** The resolved TV show title for the OTT dock. */
        @Volatile
        internal var ottShowName: String? = null

        /** Dock format-tag chips; `visibility` indicates whether the slot is filled. */
        internal val ottQualityChips = arrayOfNulls<TextView>(3)
        /**
         * When this chip is null, the rating is shown at the end of ottMetaLine instead.
         */
        internal var ottRatingChip: TextView? = null
        internal var ottMetaLine: TextView? = null
        /**
         * While this is null, updateOttIdentity returns at once, so none of the identity or extras
         * views are touched.
         */
        internal var ottIdentityTitle: TextView? = null
        internal var ottIdentitySubtitle: TextView? = null
        internal var ottIdentityOverline: TextView? = null
        internal var ottIdentityBadge: TextView? = null
        internal var ottIdentityDivider: View? = null

        /**
         * The last title passed to DockFormatTags.detect, paired with its result in dockTagsCache;
         * only title detection is memoized, not the URL slug fallback.
         */
        private var dockTagsCacheKey: String? = null
        private var dockTagsCache: List<DockFormatTags.Tag> = emptyList()

        /** Dock format tags for the *original* stream title, falling back to the in-app title.
         * When no tags are found, the URL's file slug is tried instead. Title detection is
         * memoized on the last-seen title. */
        private fun dockTagsFor(item: PlaybackItem): List<DockFormatTags.Tag> {
                // A blank sourceTitle counts as missing, so item.title is used instead.
                val source = item.sourceTitle?.takeIf { it.isNotBlank() } ?: item.title
                // The key starts as null, so the first call always runs detection.
                val tags = if (source == dockTagsCacheKey) {
                        dockTagsCache
                } else {
                        DockFormatTags.detect(source).also {
                                dockTagsCacheKey = source
                                dockTagsCache = it
                        }
                }
                if (tags.isEmpty()) {
                        // Takes the text after the last '/' and drops any query, e.g. a URL ending
                        // "/My%20Show.mkv?t=1" gives "My%20Show.mkv"; a URL with no '/' is used
                        // whole.
                        val slug = item.url.substringAfterLast('/').substringBefore('?')
                        // Skipped when the slug is the same string as the title, since detecting
                        // it again would give the same empty result.
                        if (slug.isNotBlank() && slug != source) {
                                val decoded = try {
                                        // URLDecoder also turns '+' into a space; malformed
                                        // percent escapes throw, and the raw slug is used instead.
                                        URLDecoder.decode(slug, "UTF-8")
                                } catch (e: Exception) {
                                        slug
                                }
                                // This result is not cached, so the slug is decoded and detected
                                // again on every call while the title has no tags.
                                return DockFormatTags.detect(decoded)
                        }
                }
                return tags
        }

        /** Episode title for an S/E pair from the payload's guide episodes. Null for movies or
         * when no guide entry matches. */
        private fun guideTitleFor(item: PlaybackItem): String? {
                // Both season and episode must be present; either one null ends the lookup.
                val season = item.season ?: return null
                val episode = item.episode ?: return null
                // The first guide entry with matching numbers wins, and a blank guide title gives
                // null so callers fall through to their own fallbacks.
                return host.payload?.guideEpisodes?.firstOrNull {
                        it.season == season && it.episode == episode
                }?.title?.takeIf { it.isNotBlank() }
        }

        /** Populate the quality chips, rating chip, metadata line and the Ticket skin eyebrow.
         * Called from updateOttIdentity(). */
        private fun updateOttExtras(item: PlaybackItem?) {
                // Nothing to update when none of the chip, rating or meta views are attached.
                if (ottQualityChips.all { it == null } && ottRatingChip == null && ottMetaLine == null) {
                        return
                }
                // A null item yields no tags and no rating, so every chip, the rating chip and the
                // meta line are hidden.
                val tags = if (item != null) dockTagsFor(item) else emptyList()
                // Zero or negative ratings are treated as absent.
                val rating = item?.rating?.takeIf { it > 0.0 }
                // Locale.US keeps a dot separator and one decimal, e.g. 8.46 becomes "8.5".
                val ratingLabel = rating?.let { String.format(Locale.US, "%.1f", it) }

                // Chip i shows tag i; tags beyond the chip count are dropped, and chips without a
                // tag are hidden.
                for (i in ottQualityChips.indices) {
                        ottQualityChips[i]?.let { chip ->
                                val tag = tags.getOrNull(i)
                                if (tag != null) {
                                        chip.text = tag.short
                                        chip.visibility = View.VISIBLE
                                } else {
                                        chip.visibility = View.GONE
                                }
                        }
                }

                ottRatingChip?.let { chip ->
                        if (ratingLabel == null) {
                                chip.visibility = View.GONE
                        } else {
                                // Only FROST and PULSE tint the star; other skins show it as plain
                                // text.
                                val starColor = when (host.controlsSkin) {
                                        TvControlsSkin.FROST -> 0xFFF5C518.toInt()
                                        TvControlsSkin.PULSE -> 0xFF818CF8.toInt()
                                        else -> null
                                }
                                if (starColor != null) {
                                        // Star glyph tinted in the skin accent.
                                        val span = android.text.SpannableString("★ $ratingLabel")
                                        // The span covers index 0 to 1, which is just the star
                                        // glyph.
                                        span.setSpan(
                                                android.text.style.ForegroundColorSpan(starColor),
                                                0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        chip.text = span
                                } else {
                                        chip.text = "★ $ratingLabel"
                                }
                                chip.visibility = View.VISIBLE
                        }
                }

                // Uses the uppercased long name of each tag, e.g. long names "a" and "b" give "A ·
                // B".
                ottMetaLine?.let { line ->
                        val codes = tags.joinToString(" · ") { it.long.uppercase(Locale.US) }
                        // A skin with a rating chip shows the rating there, not again here.
                        val lineRating = ratingLabel.takeIf { ottRatingChip == null }
                        // Codes come first and the rating last, so every form that has a rating
                        // ends with it.
                        val text: CharSequence? = when {
                                codes.isNotEmpty() && lineRating != null ->
                                        "$codes — ★ $lineRating"
                                codes.isNotEmpty() -> codes
                                lineRating != null -> "★ $lineRating"
                                else -> null
                        }
                        if (text == null) {
                                line.visibility = View.GONE
                        } else {
                                val styled: CharSequence = if (lineRating != null) {
                                        val span = android.text.SpannableString(text)
                                        // The span starts at length minus rating length minus 2,
                                        // which covers "★ " plus the rating; e.g. "★ 8.5" has
                                        // length 5 and rating length 3, so the span starts at 0.
                                        span.setSpan(
                                                android.text.style.ForegroundColorSpan(0xFFEAC981.toInt()),
                                                text.length - lineRating.length - 2, text.length,
                                                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        span
                                } else {
                                        text
                                }
                                line.text = styled
                                line.visibility = View.VISIBLE
                        }
                }

                // Ticket eyebrow: show name · first tag (short) · second tag (long).
                if (host.controlsSkin == TvControlsSkin.TICKET) ottIdentityOverline?.let { line ->
                        val parts = ArrayList<String>()
                        ottShowName?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
                        tags.firstOrNull()?.let { parts.add(it.short) }
                        tags.getOrNull(1)?.let { parts.add(it.long) }
                        if (parts.isEmpty()) line.visibility = View.GONE
                        else {
                                line.text = parts.joinToString(" · ")
                                line.visibility = View.VISIBLE
                        }
                }
        }

        /** Identity layer above the transport dock: switches the identity block between the
         * movie fallback (the title view's text, no subtitle) and the series format. The series
         * form depends on the active controls skin and on whether [ottShowName] is known. */
        fun updateOttIdentity() {
                // No title view means no update at all, including the extras.
                val title = ottIdentityTitle ?: return
                // An out-of-range currentIndex or a missing payload gives a null item, which takes
                // the fallback branch.
                val item = host.payload?.items?.getOrNull(host.currentIndex)
                // The content type is compared case-insensitively, so "Series" also counts.
                val isSeries = host.payload?.contentType?.lowercase(Locale.US) == "series"

                val overline = ottIdentityOverline
                val badge = ottIdentityBadge
                // Movies and series items without both season and episode mirror the main title
                // view and hide all series-only views.
                if (!isSeries || item == null || item.season == null || item.episode == null) {
                        title.text = host.titleView.text
                        ottIdentitySubtitle?.visibility = View.GONE
                        overline?.visibility = View.GONE
                        badge?.visibility = View.GONE
                        ottIdentityDivider?.visibility = View.GONE
                        updateOttExtras(item)
                        return
                }

                // The episode title comes from the guide title first, then a non-blank item title,
                // then a "Episode N" label.
                val episodeTitle = guideTitleFor(item)
                        ?: item.title.takeIf { it.isNotBlank() }
                        ?: "Episode ${item.episode}"
                val show = ottShowName
                // Pads to at least two digits: 3 becomes "03", while 12 and 123 stay as they are.
                val paddedSeason = item.season.toString().padStart(2, '0')
                val paddedEpisode = item.episode.toString().padStart(2, '0')

                when (host.controlsSkin) {
                        TvControlsSkin.FROST -> {
                                title.text = episodeTitle
                                ottIdentitySubtitle?.apply {
                                        // Without a show name, both numbers go in the subtitle;
                                        // with one, only the season is shown after the show.
                                        text = if (show.isNullOrBlank()) "Season ${item.season} · Episode ${item.episode}"
                                                 else "$show · Season ${item.season}"
                                        visibility = View.VISIBLE
                                }
                        }
                        TvControlsSkin.MARQUEE -> {
                                title.text = episodeTitle
                                // The show name moves to the overline, and the overline is hidden
                                // when no name is known.
                                if (!show.isNullOrBlank()) {
                                        overline?.text = show
                                        overline?.visibility = View.VISIBLE
                                } else overline?.visibility = View.GONE
                                ottIdentitySubtitle?.apply {
                                        text = "Season ${spellNumber(item.season)} · Episode ${spellNumber(item.episode)}"
                                        visibility = View.VISIBLE
                                }
                        }
                        // With a known show, the show becomes the title and the episode number
                        // plus title become the subtitle; otherwise the episode title is the
                        // title, with padded S/E numbers below.
                        TvControlsSkin.BROADCAST -> {
                                if (!show.isNullOrBlank()) {
                                        title.text = show
                                        ottIdentitySubtitle?.apply {
                                                text = "E${item.episode} — $episodeTitle"
                                                visibility = View.VISIBLE
                                        }
                                } else {
                                        title.text = episodeTitle
                                        ottIdentitySubtitle?.apply {
                                                text = "S$paddedSeason · E$paddedEpisode"
                                                visibility = View.VISIBLE
                                        }
                                }
                        }
                        TvControlsSkin.PULSE -> {
                                title.text = episodeTitle
                                ottIdentitySubtitle?.apply {
                                        val seg = "Season ${item.season}, Episode ${item.episode}"
                                        // The accent colour and bold spans cover only the
                                        // show-name prefix, from 0 to show.length.
                                        text = if (show.isNullOrBlank()) SpannableString(seg)
                                                 else SpannableString("$show · $seg").apply {
                                                         setSpan(ForegroundColorSpan(0xFF9BA5FB.toInt()),
                                                                 0, show.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                                         setSpan(StyleSpan(Typeface.BOLD),
                                                                 0, show.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                                 }
                                        visibility = View.VISIBLE
                                }
                        }
                        // Ticket puts the S/E numbers in the badge with a divider rather than in
                        // the subtitle.
                        TvControlsSkin.TICKET -> {
                                title.text = episodeTitle
                                badge?.apply {
                                        text = "S${item.season} · E${item.episode}"
                                        visibility = View.VISIBLE
                                }
                                ottIdentityDivider?.visibility = View.VISIBLE
                                if (!show.isNullOrBlank()) {
                                        overline?.text = show
                                        overline?.visibility = View.VISIBLE
                                } else overline?.visibility = View.GONE
                        }
                        else -> {
                                // Skins without their own case join the show and episode titles
                                // with a dash in the title line and use padded S/E numbers in the
                                // subtitle.
                                title.text = if (show.isNullOrBlank()) episodeTitle else "$show — $episodeTitle"
                                ottIdentitySubtitle?.apply {
                                        text = "S$paddedSeason · E$paddedEpisode"
                                        visibility = View.VISIBLE
                                }
                        }
                }
                // Called after the skin branch so that the Ticket eyebrow written by
                // updateOttExtras has the final say over the overline.
                updateOttExtras(item)
        }

        /** Updates the title view with series-specific info (S01 E01 - Pilot). */
        fun updateTitle(item: PlaybackItem) {
                val payload = host.payload
                val seasonEpisode = item.seasonEpisodeLabel()
                // Used when the item title is blank: the season/episode label if it is non-empty,
                // else the payload title, else an empty string.
                val fallbackTitle = if (seasonEpisode.isNotEmpty()) seasonEpisode else payload?.title ?: ""
                val guideTitle = guideTitleFor(item)
                // The guide episode title takes priority over the item's own title.
                host.titleView.text = guideTitle?.takeIf { it.isNotBlank() } ?: item.title.ifBlank { fallbackTitle }

                // Only series payloads update the episode badge, episode title and rating; for
                // other content they keep their previous state.
                if (payload?.contentType?.lowercase(Locale.US) == "series") {
                        if (item.season != null && item.episode != null) {
                                host.ottEpisodeBadge.text =
                                        "S${item.season.toString().padStart(2, '0')} E${item.episode.toString().padStart(2, '0')}"
                                host.ottEpisodeBadge.isVisible = true
                        } else {
                                host.ottEpisodeBadge.isVisible = false
                        }
                        // Without a guide title, a blank item title falls back to "Episode N" when
                        // the episode number is known, else to fallbackTitle.
                        host.ottEpisodeTitle.text = guideTitle
                                ?: item.title.ifBlank { item.episode?.let { "Episode $it" } ?: fallbackTitle }
                        val rating = item.rating
                        if (rating != null && rating > 0.0) {
                                host.ottRatingContainer.isVisible = true
                                // Uses the same one-decimal, Locale.US format as the rating chip
                                // in updateOttExtras.
                                host.ottRating.text = String.format(Locale.US, "%.1f", rating)
                        } else {
                                host.ottRatingContainer.isVisible = false
                        }
                }
                // Hidden on every call, whatever the content type.
                host.channelBadge.isVisible = false

                // Keep the OTT identity block in sync whenever the display title changes;
                // only when the OTT skin is installed.
                if (host.ottSkinInstalled) updateOttIdentity()
        }
}
