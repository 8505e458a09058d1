package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme, for views that are tinted by hand.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme resource a theme attribute (such as toolbar_theme) names; 0 when it names none.
     */
    public static int getToolbarThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour that stands out on the theme's background: its primary text colour.
     */
    public static int getContrastColor(Context themedContext) {
        return getThemeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded as the theme fades disabled views.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour a theme attribute gives, or the default colour of a colour list; 0 when none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
