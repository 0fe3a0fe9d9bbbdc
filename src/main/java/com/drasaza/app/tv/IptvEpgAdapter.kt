package com.drasaza.app.tv

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasaza.app.AppResourceIds
import java.util.Date

/**
 * Renders the EPG schedule for one channel: one row per [IptvEpgProgram]. The
 * current programme (now between start/stop) is emphasised with a NOW badge and
 * a progress bar of how far through it is. Programmes with catch-up that have
 * already started are replayable and hand off to [onReplay] on tap.
 */
class IptvEpgAdapter(
    private var programs: List<IptvEpgProgram>,
    private val onReplay: (IptvEpgProgram) -> Unit,
    // Invoked for a future (not-yet-started) programme that is not replayable.
    private val onRecordFuture: (IptvEpgProgram) -> Unit,
    // Theme colours; null keeps the layout's stock surface/text colours.
    private val tokens: GuideTokens? = null,
    // Edition headline title / Console mono time and badge.
    private val style: GuideStyle = GuideStyle.CLASSIC,
    private val monoTypeface: Typeface? = null,
    private val headlineTypeface: Typeface? = null,
    private val rowRadiusPx: Float = 0f,
    private val rowStrokePx: Int = 0
) : RecyclerView.Adapter<IptvEpgAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(AppResourceIds.id.iptv_epg_program_time)
        val title: TextView = view.findViewById(AppResourceIds.id.iptv_epg_program_title)
        val description: TextView = view.findViewById(AppResourceIds.id.iptv_epg_program_description)
        val progress: ProgressBar = view.findViewById(AppResourceIds.id.iptv_epg_program_progress)
        val now: TextView = view.findViewById(AppResourceIds.id.iptv_epg_program_now)
    }

    fun updatePrograms(items: List<IptvEpgProgram>) {
        programs = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = programs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(AppResourceIds.layout.item_iptv_epg_program, parent, false)
        val holder = ViewHolder(view)
        // Themed card surface, text colours, accent progress + NOW badge.
        if (tokens != null) {
            view.background = tokens.rowBackground(rowRadiusPx, rowStrokePx)
            holder.time.setTextColor(tokens.fgDim)
            holder.title.setTextColor(tokens.fg)
            holder.description.setTextColor(tokens.fgFaint)
            holder.progress.progressTintList =
                ColorStateList.valueOf(tokens.accent)
            holder.progress.progressBackgroundTintList =
                ColorStateList.valueOf(tokens.hairline2)
            holder.now.background = GradientDrawable().apply {
                cornerRadius = (if (style == GuideStyle.CONSOLE) 2f else 4f) *
                    view.resources.displayMetrics.density
                setColor(0x00000000)
                setStroke(1, tokens.accent)
            }
            holder.now.setTextColor(tokens.accent)
            // Console: mono time and badge; Edition: headline title.
            when (style) {
                GuideStyle.CONSOLE -> {
                    holder.time.typeface = monoTypeface ?: holder.time.typeface
                    holder.now.typeface = monoTypeface ?: holder.now.typeface
                }
                GuideStyle.EDITION -> {
                    holder.title.typeface = headlineTypeface ?: holder.title.typeface
                }
                else -> Unit
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val program = programs[position]
        val now = System.currentTimeMillis()
        val isLive = program.startMs <= now && now < program.stopMs
        val isFinished = program.stopMs < now
        val progTotal = (program.stopMs - program.startMs).coerceAtLeast(1L)
        val progElapsed = (now - program.startMs).coerceIn(0L, progTotal)
        val replayable = program.hasArchive && program.startMs <= now

        holder.time.text = DateFormat.getTimeFormat(holder.itemView.context)
            .format(Date(program.startMs))
        holder.title.text = program.title
        holder.description.text = program.description
        holder.description.visibility =
            if (program.description.isNullOrBlank()) View.GONE else View.VISIBLE
        // The badge reads NOW on the live row, START OVER once catch-up lets you
        // rewind it, and REPLAY on a replayable past row.
        holder.now.text = when {
            isLive && replayable -> "START OVER"
            isLive -> "NOW"
            else -> "REPLAY"
        }
        holder.now.visibility = if (isLive || replayable) View.VISIBLE else View.GONE
        if (tokens != null) holder.itemView.isSelected = isLive

        // Progress fill only for the programme currently airing: how far through it.
        holder.progress.visibility = if (isLive) View.VISIBLE else View.GONE
        holder.progress.progress = (progElapsed * 1000L / progTotal).toInt()

        // Dim programmes that have aired but aren't replayable (no catch-up).
        holder.itemView.alpha = if (isFinished && !replayable) 0.55f else 1f

        // Replayable programmes replay on tap; future ones go to onRecordFuture;
        // the rest stay inert.
        holder.itemView.setOnClickListener {
            if (replayable) {
                onReplay(program)
            } else if (program.startMs > System.currentTimeMillis()) {
                onRecordFuture(program)
            }
        }
    }
}
