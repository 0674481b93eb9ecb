// A small stand-in for the Matisse library (com.zhihu.matisse), written for this project: the real one is not served
// by any registry here. It holds only what the app calls.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Picks pictures from the media store through the system picker (ACTION_PICK on its images):
 * from(activity).choose(types)...forResult(code), then obtainResult(data) in that activity's onActivityResult.
 */
public final class Matisse {
    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity);
    }

    /**
     * The picked pictures' Uris: the result's data and, when several were picked, its clip data.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> list = new ArrayList<>();
        if (data.getData() != null)
            list.add(data.getData());
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !list.contains(uri))
                    list.add(uri);
            }
        }
        return list;
    }
}
