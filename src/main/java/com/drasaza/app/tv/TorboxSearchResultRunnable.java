/*
 * Captures an activity and every widget of its catalog search dialog so the search can be posted
 * as a Runnable and run later. On run, all nine values go to the activity's static catalog search
 * method, with nothing read or changed here.
 */
package com.drasaza.app.tv;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.j_2;
import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;

public final class TorboxSearchResultRunnable implements Runnable {

    /**
     * Passed first, as the instance the static search method works on.
     */
    public final TorboxTvPlayerActivity activity;

    public final EditText queryInput;

    /**
     * Declared as an ArrayList, so callers must supply that concrete type rather than any List.
     */
    public final ArrayList targetList;

    public final ArrayAdapter adapter;

    public final TextView statusText;

    public final ProgressBar progressBar;

    public final AppCompatButton searchButton;

    public final j_2 dialog;

    public final ListView resultsView;
    public TorboxSearchResultRunnable(TorboxTvPlayerActivity activity, EditText queryInput, ArrayList targetList, ArrayAdapter adapter, TextView statusText, ProgressBar progressBar, AppCompatButton searchButton, j_2 dialog, ListView resultsView) {
        this.activity = activity;
        this.queryInput = queryInput;
        this.targetList = targetList;
        this.adapter = adapter;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.searchButton = searchButton;
        this.dialog = dialog;
        this.resultsView = resultsView;
    }

    @Override
    public final void run() {
        TorboxTvPlayerActivity.performCatalogSearch(activity, queryInput, targetList, adapter, statusText, progressBar, searchButton, dialog, resultsView);
    }
}
