/*
 * Tints the icon of every top-level menu item with one color. Items without an icon are skipped,
 * and submenus are not visited.
 */
package com.module.callrecorder.util;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuIconTinter {

    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            tintIcon(color, menu.getItem(i));
        }
    }

    private static void tintIcon(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // Wrapping allows DrawableCompat tinting on older releases, and mutate keeps the tint
            // from spreading to other users of the same drawable resource.
            Drawable wrapped = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            item.setIcon(wrapped);
        }
    }
}
