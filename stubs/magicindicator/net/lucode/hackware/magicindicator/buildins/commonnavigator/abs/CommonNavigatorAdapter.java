// A small stand-in for the MagicIndicator library (net.lucode.hackware.magicindicator), written for this project: the
// real one is not served by any registry here. It holds only what the app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Gives a CommonNavigator its titles, one per page, and the indicator drawn under them.
 */
public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    /** A View that implements IPagerTitleView. */
    public abstract IPagerTitleView getTitleView(Context context, int index);

    /** A View that implements IPagerIndicator, or null for none. */
    public abstract IPagerIndicator getIndicator(Context context);
}
