// Replacement for me.toptas.fancyshowcase (not served here): the outline drawn around the focused view.
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
