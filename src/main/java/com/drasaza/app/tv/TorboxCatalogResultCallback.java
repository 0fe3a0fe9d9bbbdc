/*
 * Keeps the widgets of a catalog search dialog so that, when a search completes, the fresh results
 * and all those widgets reach one static activity handler together.
 */
package com.drasaza.app.tv;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.j_2;
import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

/**
 * Each search dialog gets its own instance, since every field is final and fixed at construction.
 */
public final class TorboxCatalogResultCallback implements TorboxTvPlayerActivity.CatalogSearchSuccess {

    public final EditText queryInput;

    /**
     * Held apart from the list given to onResult, which arrives fresh with each search result.
     */
    public final List resultItems;

    public final ArrayAdapter adapter;

    public final TextView statusText;

    public final ProgressBar progressBar;

    public final AppCompatButton searchButton;

    /**
     * Passed first to the result handler although it is stored seventh in the constructor.
     */
    public final j_2 dialog;

    public final ListView resultsList;
    public TorboxCatalogResultCallback(EditText etQuery, List results, ArrayAdapter adapter, TextView tvStatus, ProgressBar pb, AppCompatButton btnSearch, j_2 dialog, ListView listResults) {
        queryInput = etQuery;
        resultItems = results;
        this.adapter = adapter;
        statusText = tvStatus;
        progressBar = pb;
        searchButton = btnSearch;
        this.dialog = dialog;
        resultsList = listResults;
    }

    @Override
    public final void onResult(List results) {
        TorboxTvPlayerActivity.onCatalogSearchResult(dialog, progressBar, searchButton, queryInput, resultItems, adapter, statusText, resultsList, results);
    }
}
