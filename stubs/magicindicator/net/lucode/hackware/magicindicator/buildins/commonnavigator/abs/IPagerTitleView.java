// A small stand-in for the MagicIndicator library (net.lucode.hackware.magicindicator), written for this project: the
// real one is not served by any registry here. It holds only what the app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A page's title, a View; the navigator marks the selected page's title with View.setSelected(true).
 */
public interface IPagerTitleView {
}
