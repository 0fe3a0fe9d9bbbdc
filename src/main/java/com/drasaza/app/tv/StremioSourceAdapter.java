/*
 * Shows a list of stream sources as clickable rows, each with a quality badge, title, optional
 * size, seeder count and provider, plus a playing marker or a loading spinner. The adapter keeps
 * two source indices, the active one and the loading one, with -1 meaning none. Each is compared
 * with every row's getIndex() rather than its list position, so a replaced or reordered list still
 * highlights the right rows. Every state setter calls notifyDataSetChanged, which rebinds all rows
 * and refreshes their click listeners.
 */
package com.drasaza.app.tv;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drasaza.app.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class StremioSourceAdapter extends RecyclerView.Adapter<StremioSourceAdapter.ViewHolder> {

    /**
     * Held by reference and swapped wholesale by updateSources, which rebinds every row.
     */
    private List<StremioSource> sources;
    /**
     * A source index, not a list position; -1 matches no row unless some source reports index -1.
     */
    private int activeSourceIndex;
    private int loadingSourceIndex;
    private final Function1<? super StremioSource, Unit> onItemClick;

    public StremioSourceAdapter(List<StremioSource> sources,
                                Function1<? super StremioSource, Unit> onItemClick) {
        this.sources = sources;
        this.onItemClick = onItemClick;
        this.activeSourceIndex = -1;
        this.loadingSourceIndex = -1;
    }

    /**
     * Also clears the loading index, so a row that was loading switches straight to the playing
     * marker.
     */
    public final void updateActiveSource(int index) {
        activeSourceIndex = index;
        loadingSourceIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Leaves the active index alone, so the old active row keeps its playing marker while another
     * row spins; if both indices match one row, that row shows only the spinner.
     */
    public final void setLoading(int index) {
        loadingSourceIndex = index;
        notifyDataSetChanged();
    }

    public final void clearLoading() {
        loadingSourceIndex = -1;
        notifyDataSetChanged();
    }

    public final void updateSources(List<StremioSource> newSources) {
        sources = newSources;
        notifyDataSetChanged();
    }

    /** Returns position in sources list for the given source index, or -1 if not found */
    public final int getAdapterPositionForSource(int sourceIndex) {
        // Linear scan where the first match wins if indices repeat; an empty list gives -1.
        int pos = 0;
        for (StremioSource s : sources) {
            if (s.getIndex() == sourceIndex) return pos;
            pos++;
        }
        return -1;
    }

    /** Returns position of currently active source, or -1 */
    public final int getCurrentActivePosition() {
        // Same scan as getAdapterPositionForSource but against activeSourceIndex, so it gives -1
        // when nothing is active or the active source is no longer in the list.
        int pos = 0;
        for (StremioSource s : sources) {
            if (s.getIndex() == activeSourceIndex) return pos;
            pos++;
        }
        return -1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stremio_source, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StremioSource source = sources.get(position);

        // Quality badge
        holder.getQuality().setText(source.getQuality());
        // Exact, case-sensitive match: "4K" gets the 4K drawable, while "4k" or "2160p" fall to
        // the default. getQuality() must not be null here, because a switch on a null String
        // throws NullPointerException.
        @DrawableRes int qualityBg;
        String q = source.getQuality();
        switch (q) {
            case "4K": qualityBg = R.drawable.stremio_source_quality_4k; break;
            case "1080p": qualityBg = R.drawable.stremio_source_quality_1080p; break;
            case "720p": qualityBg = R.drawable.stremio_source_quality_720p; break;
            default: qualityBg = R.drawable.stremio_source_quality_default; break;
        }
        holder.getQuality().setBackgroundResource(qualityBg);
        // Uses the same three cases as the background, so the badge's text colour and background
        // always change together.
        @ColorInt int qualityColor;
        String qc = source.getQuality();
        switch (qc) {
            case "4K": qualityColor = Color.parseColor("#FFB300"); break;
            case "1080p": qualityColor = Color.parseColor("#2196F3"); break;
            case "720p": qualityColor = Color.parseColor("#4CAF50"); break;
            default: qualityColor = Color.parseColor("#808080"); break;
        }
        holder.getQuality().setTextColor(qualityColor);

        // Title
        holder.getTitle().setText(source.getDisplayTitle());

        // Size
        String size = source.getFormattedSize();
        // Both branches set visibility because recycled holders may still carry GONE or VISIBLE
        // from an earlier row.
        if (size != null) {
            holder.getSize().setText(size);
            holder.getSize().setVisibility(View.VISIBLE);
        } else {
            holder.getSize().setVisibility(View.GONE);
        }

        // Seeders
        if (!source.isDirectStream() && source.getSeeders() > 0) {
            holder.getSeeders().setText(source.getSeeders() + " seeds");
            holder.getSeeders().setVisibility(View.VISIBLE);
        } else {
            holder.getSeeders().setVisibility(View.GONE);
        }

        // Provider
        if (source.getSource() != null && !source.getSource().isEmpty()) {
            holder.getProvider().setText(source.getSource());
            holder.getProvider().setVisibility(View.VISIBLE);
        } else {
            holder.getProvider().setVisibility(View.GONE);
        }

        // Playing indicator
        boolean isActive = source.getIndex() == activeSourceIndex;
        // Loading outranks active: a row that is both shows the spinner and no playing marker.
        boolean isLoading = source.getIndex() == loadingSourceIndex;
        holder.getPlaying().setVisibility(isActive && !isLoading ? View.VISIBLE : View.GONE);

        // Loading spinner
        holder.getLoading().setVisibility(isLoading ? View.VISIBLE : View.GONE);

        // Click handling
        holder.itemView.setOnClickListener(v -> {
            // Only fire callback if not currently active or loading — switching to already-playing source is a no-op.
            if (!isActive && !isLoading) {
                onItemClick.invoke(source);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the current list each time, so after updateSources the count follows the new list.
        return sources.size();
    }

    /**
     * Looks up each child view once per inflated row so binding needs no repeated findViewById;
     * the casts throw ClassCastException if the layout's ids are not TextViews, except loading,
     * which may be any View.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView quality;
        private final TextView title;
        private final TextView size;
        private final TextView seeders;
        private final TextView provider;
        private final TextView playing;
        private final View loading;

        public ViewHolder(View view) {
            super(view);
            View qView = view.findViewById(R.id.stremio_source_quality);
            quality = (TextView) qView;
            View tView = view.findViewById(R.id.stremio_source_title);
            title = (TextView) tView;
            View sView = view.findViewById(R.id.stremio_source_size);
            size = (TextView) sView;
            View seView = view.findViewById(R.id.stremio_source_seeders);
            seeders = (TextView) seView;
            View pView = view.findViewById(R.id.stremio_source_provider);
            provider = (TextView) pView;
            View plView = view.findViewById(R.id.stremio_source_playing);
            playing = (TextView) plView;
            View lView = view.findViewById(R.id.stremio_source_loading);
            loading = lView;
        }

        public final View getLoading() { return loading; }
        public final TextView getPlaying() { return playing; }
        public final TextView getProvider() { return provider; }
        public final TextView getQuality() { return quality; }
        public final TextView getSeeders() { return seeders; }
        public final TextView getSize() { return size; }
        public final TextView getTitle() { return title; }
    }
}
