package com.drasaza.app.tv;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Runnable that moves focus to the first row of a given RecyclerView, using the helper that kind
 * picks from TorboxTvPlayerActivity, TvIptvGuidePickers or the list picker class. Kinds 0 and 1
 * serve the player's search results and menu; kinds 2 and 3 serve the guide's category and search
 * lists.
 */
public final class RecyclerViewTask implements Runnable {
    public final int kind;
    public final RecyclerView recyclerView;

    public RecyclerViewTask(RecyclerView recyclerView, int kind) {
        this.kind = kind;
        this.recyclerView = recyclerView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TorboxTvPlayerActivity.focusFirstSearchResult(this.recyclerView);
                return;
            case 1:
                TorboxTvPlayerActivity.focusFirstMenuRow(this.recyclerView);
                return;
            case 2:
                TvIptvGuidePickers.focusFirstCategoryRow(this.recyclerView);
                return;
            case 3:
                TvIptvGuidePickers.focusFirstSearchRow(this.recyclerView);
                return;
            // Kind 4 and any unlisted value land here.
            default:
                TvIptvGuidePickers$showIptvListPicker$2.focusFirstItem(this.recyclerView);
                return;
        }
    }
}
