package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * The light filters that follow the built-in ones in the effect list: a coloured light screened
 * over the picture, strongest at one corner and fading across it.
 */
public class LightFilterHelper {
    /**
     * One light per filter; filter i shines from corner i % 4 (top left, top right, bottom right,
     * bottom left).
     */
    public static final int[] LIGHTS = {0xFFFF8A00, 0xFFFF4081, 0xFF00E5FF, 0xFFFFEB3B, 0xFFB388FF, 0xFF76FF03};

    public Context context;

    public LightFilterHelper(Context context) {
        this.context = context;
    }

    /**
     * Draws in place, so bitmap must be mutable.
     */
    public void applyFilter(Bitmap bitmap, int index) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int corner = index % 4;
        float x = corner == 1 || corner == 2 ? w : 0;
        float y = corner >= 2 ? h : 0;
        Paint paint = new Paint();
        paint.setShader(new RadialGradient(x, y, Math.max(w, h), LIGHTS[index],
                LIGHTS[index] & 0x00FFFFFF, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        new Canvas(bitmap).drawRect(0, 0, w, h, paint);
    }
}
