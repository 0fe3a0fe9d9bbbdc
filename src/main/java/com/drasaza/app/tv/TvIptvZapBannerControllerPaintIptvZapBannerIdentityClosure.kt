package com.drasaza.app.tv

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class TvIptvZapBannerControllerPaintIptvZapBannerIdentityClosure(
    private val logo: ImageView,
    private val letter: TextView,
    private val firstLetter: String
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        logo.visibility = View.GONE
        letter.text = firstLetter
        letter.visibility = View.VISIBLE
        return true
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        letter.visibility = View.GONE
        return false
    }
}
