package com.drasaza.app.tv

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.Locale

/**
 * A row's artwork: the image at [url] in [image], or the first letter of [name] in [letter] when
 * there is no URL or the image can't be loaded. [crop] fills the view; otherwise the image fits in it.
 */
internal fun bindImageOrLetter(image: ImageView, letter: TextView, name: String, url: String?, crop: Boolean) {
    letter.text = name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
    if (url.isNullOrEmpty()) {
        Glide.with(image).clear(image)
        image.visibility = View.GONE
        letter.visibility = View.VISIBLE
        return
    }
    image.visibility = View.VISIBLE
    letter.visibility = View.GONE
    val request = Glide.with(image).load(url)
    (if (crop) request.centerCrop() else request.centerInside()).listener(object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            image.visibility = View.GONE
            letter.visibility = View.VISIBLE
            return true
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean = false
    }).into(image)
}
