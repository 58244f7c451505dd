/*
 * Shows one lazy-list item as a clickable image that Coil's AsyncImage loads from a URL string.
 * The instance holds the item list, a Context for building image requests, and a shared
 * MutableState; clicking writes that item's URL into the state, so composables reading it
 * recompose with the new preview.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Item content for the layout preview images.
 * Clicking an image sets it as the current preview URL.
 */
class LayoutPreviewItemContent(
    private val items: List<Any?>,
    private val context: Context,
    private val previewUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item is not a String, and index must lie
        // within items.
        val url = items[index] as String
        val imageRequest = ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .build()

        // A width of 120 dp with a 216:456 aspect ratio gives a height of about 253 dp, which Crop
        // fills.
        AsyncImage(
            model = imageRequest,
            contentDescription = null,
            modifier = Modifier
                .width(120.dp)
                .aspectRatio(216f / 456f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable {
                    previewUrl.value = url
                },
            contentScale = ContentScale.Crop
        )
    }
}
