/*
 * Converts bitmaps to and from Base64 strings, scales them by a percentage and blurs them with
 * RenderScript's intrinsic blur. Each method is static and stands alone.
 */
package com.solrabex.calendar.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapHelper {

    /**
     * The Base64 text is decoded to bytes and then to a Bitmap; BitmapFactory returns null when
     * the bytes are not a decodable image.
     */
    public static Bitmap Str2Bitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String Bitmap2StrByBase64(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps the most detail but drops any alpha channel.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(),Base64.DEFAULT);
    }

    public static Bitmap BitmapCompress(Bitmap bitmap, int percent) {
        Matrix matrix = new Matrix();
        // Both axes use the same factor, so percent 50 turns 800x600 into 400x300 and keeps the
        // aspect ratio.
        float scale = ((float)percent) / 100;
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),
                bitmap.getHeight(),matrix,true);
    }

    public static Bitmap blurBitmap(Context context, Bitmap image) {
        float BITMAP_SCALE = 1f;
        // 25 is the largest radius ScriptIntrinsicBlur accepts; with a scale of 1 the input copy
        // keeps the source size.
        float BLUR_RADIUS = 25f;
        int width = Math.round(image.getWidth()*BITMAP_SCALE);
        int height = Math.round(image.getHeight()*BITMAP_SCALE);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The blur writes into the output allocation, which is copied back into outputBitmap
        // before the RenderScript context is released.
        tmpOut.copyTo(outputBitmap);
        rs.destroy();
        return outputBitmap;
    }

}
