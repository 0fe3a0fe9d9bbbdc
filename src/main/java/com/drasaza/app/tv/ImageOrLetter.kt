package com.drasaza.app.tv

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import java.util.Locale

/**
 * A row's artwork: the image at [url] in [image], or the first letter of [name] in [letter] when
 * there is no URL or the image can't be loaded ([listener], by default the zap banner's own). [crop]
 * fills the view; otherwise the image fits in it.
 */
internal fun bindImageOrLetter(
    image: ImageView, letter: TextView, name: String, url: String?, crop: Boolean,
    listener: RequestListener<Drawable>? = null,
) {
    val first = name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
    letter.text = first
    if (url.isNullOrEmpty()) {
        Glide.with(image).clear(image)
        image.visibility = View.GONE
        letter.visibility = View.VISIBLE
        return
    }
    image.visibility = View.VISIBLE
    letter.visibility = View.GONE
    val request = Glide.with(image).load(url)
    (if (crop) request.centerCrop() else request.centerInside())
        .listener(listener ?: TvIptvZapBannerControllerPaintIptvZapBannerIdentityClosure(image, letter, first)).into(image)
}
