package com.drasaza.app.tv

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Load listener for the EPG channel logo: when the logo fails to load, hides it and shows the
 * channel's first letter instead.
 */
internal class PaintIptvEpgLogoListener(
    private val logo: ImageView,
    private val controller: TvIptvGuideChromeController,
    private val firstLetter: String,
) : RequestListener<Drawable> {
    /**
     * Returning false lets Glide put the loaded drawable on the target as usual.
     */
    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        first: Boolean
    ): Boolean =
        false

    override fun onLoadFailed(e: GlideException?, m: Any?, target: Target<Drawable>, first: Boolean): Boolean {
        logo.visibility = View.GONE
        // If the letter view is absent, the failure still hides the broken logo.
        controller.iptvEpgLetter?.text = firstLetter
        controller.iptvEpgLetter?.visibility = View.VISIBLE
        // Returning true marks the failure as handled, so Glide doesn't paint an error drawable
        // over the letter fallback.
        return true
    }
}
