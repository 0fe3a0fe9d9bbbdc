/*
 * Forwards every click to the player activity's shared control handler, passing along the clicked
 * view.
 */
package com.drasaza.app.tv;

import android.view.View;

public final class TorboxPlayerClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TorboxTvPlayerActivity.onControlClick(view);
    }
}
