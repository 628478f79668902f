/*
 * Holds one wallpaper choice: its full and thumbnail asset paths and a dimming level, 0.45 unless
 * given.
 */
package com.dorberix.JAI

data class WallpaperPreset(
    val id: String,
    val title: String,
    val category: String,
    val assetPath: String,
    val thumbAssetPath: String,
    val recommendedDim: Float = 0.45f // Default dimming
)
