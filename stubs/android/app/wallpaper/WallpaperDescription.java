package android.app.wallpaper;

/**
 * Host stand-in: Robolectric's wallpaper shadow names this SDK 36 type in its method signatures,
 * and android-all for SDK 35 lacks it, so WallpaperManager could not load at all. Nothing here
 * uses it; it only has to exist.
 */
public final class WallpaperDescription {
}
