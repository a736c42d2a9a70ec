/*
 * Turns drawables into PNG bytes and those bytes into an MD5 hex string, so icons can be compared
 * by digest with isEqualMd5. getResId looks up a resource by name in the app's own package.
 */
package com.alipay.android.phone.mobilesdk.monitor.manufacturer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * Icon bytes and their MD5.
 */
public class DrawableUtils {

    public static int getResId(Context context, String type, String name) {
        // Resources.getIdentifier returns 0 when no such resource exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The drawable as PNG bytes, drawn at its own size; null for no drawable.
     */
    public static byte[] Drawable2Byte(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        // A bitmap-backed drawable is encoded as it is, without redrawing.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A drawable without an intrinsic size, such as a ColorDrawable, reports -1. The floor
            // of 1 turns that into a 1x1 bitmap, which createBitmap accepts.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // This changes the drawable's own bounds as a side effect.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return Bitmap2Bytes(bitmap);
    }

    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Lower-case hex MD5, or null for no bytes.
     */
    public static String byteToMD5(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking maps each byte to 0..255, so each byte gives exactly two hex digits (for
                // example -1 gives "ff"), and the 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Equal only when the first MD5 is there and the second is the same.
     */
    public static boolean isEqualMd5(String md5, String other) {
        // Two null or empty values are never equal.
        return !TextUtils.isEmpty(md5) && md5.equals(other);
    }
}
