/*
 * Resolves theme attributes to resource ids and color ints. obtainStyle wraps a context in another
 * theme, so the color getters read that theme's values instead of the caller's.
 */
package com.quatalor.musicanova;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colors and styles from the theme. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // The final true follows references, so an attribute that points at another attribute
        // resolves to the real resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context styled with the given theme, to read its colors. */
    public static Context obtainStyle(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // An attribute that names a color resource is read from the resources; one that holds an
        // inline color returns its raw data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The primary text color of the styled context. */
    public static int getTextColor(Context styled)
    {
        return getColor(styled, android.R.attr.textColorPrimary);
    }

    /** The secondary text color of the styled context, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context styled, int fallback)
    {
        TypedValue value = new TypedValue();
        // The attribute is resolved once here only to learn whether it is set, because getColor
        // gives no sign of an unset attribute. When it is set, getColor resolves it again.
        return styled.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
                ? getColor(styled, android.R.attr.textColorSecondary) : fallback;
    }
}
