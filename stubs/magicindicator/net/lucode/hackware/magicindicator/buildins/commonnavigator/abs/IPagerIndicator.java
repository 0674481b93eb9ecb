// A small stand-in for the MagicIndicator library (net.lucode.hackware.magicindicator), written for this project: the
// real one is not served by any registry here. It holds only what the app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A View that fills the navigator behind its titles and marks the span from left to right (pixels from the
 * navigator's left edge) under them.
 */
public interface IPagerIndicator {
    void setLine(float left, float right);
}
