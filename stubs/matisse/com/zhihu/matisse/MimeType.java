// A small stand-in for the Matisse library (com.zhihu.matisse), written for this project: the real one is not served
// by any registry here. It holds only what the app calls.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * The picture types a picker may offer.
 */
public enum MimeType {
    JPEG, PNG, GIF, BMP, WEBP;

    public static Set<MimeType> allOf() {
        return EnumSet.allOf(MimeType.class);
    }
}
