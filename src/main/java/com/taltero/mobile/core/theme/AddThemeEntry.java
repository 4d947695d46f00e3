package com.taltero.mobile.core.theme;

/**
 * The "add a theme" entry of the theme lists: an index past the built-in themes (saved as -1)
 * loads it. It draws as BlueTheme, over the bundled custom image.
 */
final class AddThemeEntry extends BlueTheme {
}
