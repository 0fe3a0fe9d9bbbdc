/*
 * Lets Glide load badge SVGs from http or https URLs. Loading goes through the wrapped HTTP
 * loader, whose fetcher is wrapped in an SvgFetcher.
 */
package com.drasaza.app.tv

import android.net.Uri
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream

internal class SvgModelLoader(
    private val http: ModelLoader<GlideUrl, InputStream>
) : ModelLoader<BadgeSvgUrl, InputStream> {
    override fun buildLoadData(model: BadgeSvgUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // If the HTTP loader returns no load data, this loader returns none either.
        val data = http.buildLoadData(GlideUrl(model.url), width, height, options) ?: return null
        // The prefixed key keeps SVG cache entries apart from plain loads of the same URL.
        val key = ObjectKey("stream-badge-svg-v2:${model.url}")
        return ModelLoader.LoadData(key, SvgFetcher(data.fetcher))
    }
    override fun handles(model: BadgeSvgUrl) = Uri.parse(model.url).scheme in listOf("https", "http")
}
