/*
 * Downloads and decodes a bitmap, caching it by URL; failures yield null.
 */
package de.zenlavia.pancakebandits.tv

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

internal suspend fun loadImage(url: String): ImageBitmap? = runCatching {
    // Undecodable data also yields null, uncached.
    URL(url).openStream().use { BitmapFactory.decodeStream(it).asImageBitmap() }
        .also { imageCache[url] = it }
}.getOrNull()
