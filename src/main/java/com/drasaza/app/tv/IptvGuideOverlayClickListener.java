package com.drasaza.app.tv;

import android.view.View;

/**
 * Single click listener class for the guide overlay's buttons. Each instance is bound to a
 * TvIptvGuideOverlayBuilder and a kind, and onClick passes the builder and the clicked view to the
 * handler for that kind. The handlers cover day tabs, search, the source and category pickers,
 * favorites, live mode and hiding the guide.
 */
public final class IptvGuideOverlayClickListener implements View.OnClickListener {
    public final int kind;
    public final TvIptvGuideOverlayBuilder builder;

    public IptvGuideOverlayClickListener(TvIptvGuideOverlayBuilder tvIptvGuideOverlayBuilder, int kind) {
        this.kind = kind;
        this.builder = tvIptvGuideOverlayBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // These numbers must match what the code creating each listener passes. Kind 13 has no
        // case, so it and every other unlisted value, including negatives, reach
        // onEpgDayYesterdayClick. A new handler needs a number that no existing listener uses, or
        // that listener's button changes behavior.
        switch (this.kind) {
            case 0:
                TvIptvGuideOverlayBuilder.onEpgDayTodayClick(this.builder, view);
                return;
            case 1:
                TvIptvGuideOverlayBuilder.onEpgDayTomorrowClick(this.builder, view);
                return;
            case 2:
                TvIptvGuideOverlayBuilder.onEpgDayLaterClick(this.builder, view);
                return;
            case 3:
                TvIptvGuideOverlayBuilder.onSearchClearClick(this.builder, view);
                return;
            case 4:
                TvIptvGuideOverlayBuilder.onSearchFocusClick(this.builder, view);
                return;
            case 5:
                TvIptvGuideOverlayBuilder.onFavoritesSourceClick(this.builder, view);
                return;
            case 6:
                TvIptvGuideOverlayBuilder.onSourcePickerClick(this.builder, view);
                return;
            case 7:
                TvIptvGuideOverlayBuilder.onHideGuideClick(this.builder, view);
                return;
            case 8:
                TvIptvGuideOverlayBuilder.onSourceButtonClick(this.builder, view);
                return;
            case 9:
                TvIptvGuideOverlayBuilder.onCategoryButtonClick(this.builder, view);
                return;
            case 10:
                TvIptvGuideOverlayBuilder.onLiveModeClick(this.builder, view);
                return;
            case 11:
                TvIptvGuideOverlayBuilder.onEpgDayThreeAgoClick(this.builder, view);
                return;
            case 12:
                TvIptvGuideOverlayBuilder.onEpgDayTwoAgoClick(this.builder, view);
                return;
            default:
                TvIptvGuideOverlayBuilder.onEpgDayYesterdayClick(this.builder, view);
                return;
        }
    }
}
