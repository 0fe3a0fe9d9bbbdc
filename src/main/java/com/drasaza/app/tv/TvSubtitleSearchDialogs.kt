package com.drasaza.app.tv

import android.content.DialogInterface
import android.graphics.Color
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.drasaza.app.MainActivity

/**
 * "Fix movie": finds the title that subtitles are fetched for. A query goes to the Dart side's
 * catalog search; its results fill the unified menu's search column (or the search dialog when
 * there is no menu). Picking a movie, or a series with its season and episode, sets the manual
 * identity on [sources], which fetches that title's subtitles.
 */
class TvSubtitleSearchDialogs(
    val activity: AppCompatActivity,
    val host: TvSubtitleSourcesController.Host,
    private val sources: TvSubtitleSourcesController
) {
    /** The playing item that a chosen title stands for. */
    val currentSubtitleSearchItem: PlaybackItem?
        get() = host.payload?.items?.getOrNull(host.currentIndex)

    private var searchToken = 0

    /** Asks the Dart side for catalog titles matching [query]; the answer comes back on the main thread. */
    private fun requestSubtitleCatalogSearchFromFlutter(
        query: String,
        onSuccess: (List<SubtitleCatalogResult>) -> Unit,
        onError: (String?) -> Unit
    ) {
        val channel = MainActivity.androidTvPlayerChannel
        if (channel == null) {
            onError("Subtitle search is unavailable.")
            return
        }
        channel.invokeMethod(
            "requestSubtitleCatalogSearch",
            mapOf("query" to query),
            TvSubtitleSearchDialogsRequestSubtitleCatalogSearchFromFlutterClosure(this, onSuccess, onError)
        )
    }

    /** The unified menu's search column: runs [query] and shows the results or what went wrong there. */
    fun searchSubtitleCatalog(query: String) {
        val token = ++searchToken
        sources.pendingSeriesResult = null
        sources.subtitleSearchResults = emptyList()
        sources.subtitleSearchStatus = "Searching…"
        host.unifiedMenu?.render()
        requestSubtitleCatalogSearchFromFlutter(query, { results ->
            if (token != searchToken) return@requestSubtitleCatalogSearchFromFlutter
            sources.subtitleSearchResults = results
            sources.subtitleSearchStatus = if (results.isEmpty()) "No titles found" else ""
            host.unifiedMenu?.render()
        }, { error ->
            if (token != searchToken) return@requestSubtitleCatalogSearchFromFlutter
            sources.subtitleSearchStatus = error ?: "Subtitle search failed."
            host.unifiedMenu?.render()
        })
    }

    /** A chosen result: a movie at once; a series with the item's season and episode, else asks for them. */
    private fun pickResult(result: SubtitleCatalogResult) {
        val resolved = if (result.type == "series") currentSubtitleSearchItem?.let { resolveSeasonEpisodeForSubtitle(it) } else null
        sources.applyManualSubtitleIdentity(result, resolved?.season, resolved?.episode)
    }

    /** The search as a dialog (the subtitle panel's search, when there is no unified menu). */
    fun showSearchSubtitleDialog() {
        val query = EditText(activity).apply {
            isSingleLine = true
            hint = "Movie or show title"
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setText(currentSubtitleSearchItem?.let { buildSubtitleSearchInitialQuery(it) }.orEmpty())
        }
        val searchButton = Button(activity).apply { text = "Search" }
        val status = TextView(activity).apply { setTextColor(Color.LTGRAY) }
        val adapter = TvSubtitleSearchDialogsCreateSubtitleCatalogResultAdapterClosure(mutableListOf(), this, activity)
        val list = ListView(activity).apply { this.adapter = adapter }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(host.dp(20), host.dp(8), host.dp(20), 0)
            addView(query)
            addView(searchButton)
            addView(status)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(320)))
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Find subtitles for a title")
            .setView(content)
            .setNegativeButton("Cancel", null)
            .create()
        fun search() {
            val text = query.text.toString().trim()
            if (text.isEmpty()) return
            val token = ++searchToken
            status.text = "Searching…"
            adapter.clear()
            requestSubtitleCatalogSearchFromFlutter(text, { results ->
                if (token != searchToken || !dialog.isShowing) return@requestSubtitleCatalogSearchFromFlutter
                adapter.addAll(results)
                status.text = if (results.isEmpty()) "No titles found" else ""
                if (results.isNotEmpty()) list.post { list.requestFocus() }
            }, { error ->
                if (token != searchToken || !dialog.isShowing) return@requestSubtitleCatalogSearchFromFlutter
                status.text = error ?: "Subtitle search failed."
            })
        }
        searchButton.setOnClickListener { search() }
        query.setOnEditorActionListener { _, actionId, event ->
            val submit = actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (submit) search()
            submit
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val result = adapter.getItem(position) ?: return@setOnItemClickListener
            dialog.dismiss()
            pickResult(result)
        }
        dialog.show()
    }

    /** Asks the season and episode for a series [result], then applies it. */
    fun showSeasonEpisodePrompt(result: SubtitleCatalogResult) {
        val item = currentSubtitleSearchItem
        fun numberField(hintText: String, value: Int?) = EditText(activity).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = hintText
            value?.takeIf { it > 0 }?.let { setText(it.toString()) }
        }
        val seasonInput = numberField("Season", item?.season ?: sources.manualSubtitleSeason)
        val episodeInput = numberField("Episode", item?.episode ?: sources.manualSubtitleEpisode)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(host.dp(20), host.dp(8), host.dp(20), 0)
            addView(seasonInput)
            addView(episodeInput)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(result.titleLine())
            .setView(content)
            .setPositiveButton("Fetch subtitles", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener(TvSubtitleSearchShowListener(seasonInput, episodeInput, this, dialog, result))
        dialog.show()
    }

    companion object {
        /** The season/episode prompt is up: its button applies valid numbers and keeps the prompt open otherwise. */
        @JvmStatic
        fun onSubtitleSearchDialogShow(
            dialog: AlertDialog,
            seasonInput: EditText,
            episodeInput: EditText,
            dialogs: TvSubtitleSearchDialogs,
            result: SubtitleCatalogResult,
            shown: DialogInterface
        ) {
            seasonInput.requestFocus()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                val season = seasonInput.text.toString().trim().toIntOrNull()
                val episode = episodeInput.text.toString().trim().toIntOrNull()
                when {
                    season == null || season <= 0 -> seasonInput.error = "Season?"
                    episode == null || episode <= 0 -> episodeInput.error = "Episode?"
                    else -> {
                        shown.dismiss()
                        dialogs.sources.applyManualSubtitleIdentity(result, season, episode)
                    }
                }
            }
        }
    }
}
