/*
 * Checks every filter id of EffectFragment.applyEffectById and the adjustment sliders by measuring
 * pixels rather than comparing against stored images. Each filter is applied to a 16x16
 * red-dominant photo (dark left half, light right half, a fine checker on top) and to a flat grey.
 * stats() reduces each result to twelve numbers, and each filter must move them in the way it
 * should. The slider and auto-set tests build an EffectCallbacksTest host by calling its setUp,
 * and borrow its idle and pixels.
 */
package app.effect.editor;

import static app.effect.editor.EffectCallbacksTest.idle;
import static app.effect.editor.EffectCallbacksTest.pixels;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.collage.halloween.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectFiltersTest {
    static final int W = 16;
    /** Indices of stats(): mean luminance, chroma, red - blue, green - blue; mean step to the left
     * neighbour; darkest luminance and the spread to the lightest; distinct channel values; centre
     * minus corner luminance; share of pixels equal across their 2x2 block; left and right half. */
    static final int L = 0, C = 1, RB = 2, H = 3, D = 4, M = 5, S = 6, N = 7, V = 8, Q = 9, DARK = 10, LIGHT = 11;
    /**
     * grey starts as a mutable copy of photo and is then painted flat 0xFF808080, that is 128 on
     * each channel.
     */
    Bitmap photo = Bitmap.createBitmap(W, W, Bitmap.Config.ARGB_8888), grey = photo.copy(Bitmap.Config.ARGB_8888, true);

    {   // red-dominant, dark left and light right half, with a fine checker of +-20
        // x is 0 for columns 0-7 and 1 for 8-15; k is -20 or +20 by the parity of column plus row.
        // For example (0,0) gives rgb(40,10,0) and (8,0) gives rgb(210,130,70).
        for (int i = 0; i < W * W; i++) {
            int k = (i % W + i / W) % 2 * 40 - 20, x = i % W * 2 / W;
            photo.setPixel(i % W, i / W, Color.rgb(new int[]{60, 230}[x] + k, new int[]{30, 150}[x] + k, new int[]{20, 90}[x] + k));
        }
        grey.eraseColor(0xFF808080);
    }

    /**
     * Luminance with the Rec. 601 weights.
     */
    static float lum(int c) {
        return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
    }

    /**
     * Most entries are sums divided by n, which makes them means; s[M] starts at 255 so that the
     * minimum can only fall.
     */
    static float[] stats(int[] p) {
        float[] s = new float[12];
        float n = p.length, max = 0;
        s[M] = 255;
        boolean[] seen = new boolean[256];
        for (int i = 0; i < n; i++) {
            int c = p[i], r = Color.red(c), g = Color.green(c), b = Color.blue(c), x = i % W, y = i / W;
            float l = lum(c);
            s[L] += l / n;
            s[C] += (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b))) / n;
            s[RB] += (r - b) / n;
            s[H] += (g - b) / n;
            // Column 0 adds 0 but still counts in n, so D is 15/16 of the mean step over the 15
            // real neighbours.
            s[D] += x > 0 ? Math.abs(l - lum(p[i - 1])) / n : 0;
            s[M] = Math.min(s[M], l);
            max = Math.max(max, l);
            seen[r] = seen[g] = seen[b] = true;
            // Each of the four corners adds -l/4, and each of the 16 centre pixels (columns and
            // rows 6 to 9) adds l/16, giving centre mean minus corner mean.
            s[V] += x % (W - 1) == 0 && y % (W - 1) == 0 ? -l / 4 : Math.abs(x - 7.5) < 2 && Math.abs(y - 7.5) < 2 ? l / 16 : 0;
            // (y & ~1, x & ~1) is the top-left of the pixel's 2x2 block; Q is 1 only when every
            // block is a single colour.
            s[Q] += c == p[(y & ~1) * W + (x & ~1)] ? 1 / n : 0;
            // Each half holds n/2 pixels, so l * 2 / n sums to that half's mean luminance.
            s[x < W / 2 ? DARK : LIGHT] += l * 2 / n;
        }
        s[S] = max - s[M];
        // N counts distinct byte values over all channels, so a strongly posterized result stays
        // small.
        for (boolean b : seen) s[N] += b ? 1 : 0;
        return s;
    }

    /**
     * Filters a mutable copy, so the source bitmap is never changed.
     */
    static int[] filtered(int filter, Bitmap source) {
        Bitmap b = source.copy(Bitmap.Config.ARGB_8888, true);
        EffectFragment.applyEffectById(filter, b);
        return pixels(b);
    }

    @Test
    public void eachFilterChangesThePhotoTheWayItsNameSays() {
        // The paints are set up before any filter id is applied.
        EffectFragment.initPaints();
        int[] in = pixels(photo);
        float[] P = stats(in), G0 = stats(pixels(grey));
        float[][] B = new float[34][], G = new float[34][];
        for (int f = 0; f < 34; f++) {
            int[] out = filtered(f, photo);
            int most = 0;
            // i / 3 is the pixel and i % 3 * 8 shifts to its blue, green or red byte, so alpha is
            // skipped; most is the largest change on any channel.
            for (int i = 0; i < in.length * 3; i++)
                most = Math.max(most, Math.abs((in[i / 3] >> i % 3 * 8 & 255) - (out[i / 3] >> i % 3 * 8 & 255)));
            assertTrue("filter " + f, f == 0 ? most == 0 : most > 8);
            B[f] = stats(out);
            G[f] = stats(filtered(f, grey));
        }
        // One property per filter on the photo (B) and the grey (G), checked against the photo's
        // own stats P or the grey's G0; for example filter 6 must give L plus P[L] close to 255,
        // and filter 25 must make every 2x2 block one colour.
        boolean[] ok = {true, B[1][C] == 0, G[2][RB] > 20, G[3][D] > 5 && G[3][C] > 5,
                B[4][M] > P[M] + 10 && B[4][C] < P[C], G[5][D] == 0 && B[5][D] > P[D] && B[5][C] > P[C] / 2,
                Math.abs(B[6][L] + P[L] - 255) < 1, B[7][N] <= 4, G[8][V] > 20, B[9][D] > P[D], B[10][D] < P[D],
                B[11][C] == 0 && Math.abs(G[11][L] - 128) < 1, G[12][D] > 5 && G[12][C] == 0,
                B[13][M] < P[M] && B[13][S] > P[S] && Math.abs(G[13][L] - 128) < 1, Math.abs(B[14][RB]) < 3 && P[RB] > 50,
                B[15][L] > P[L] + 20, B[16][L] > P[L] + 10, G[17][L] == G0[L] && B[17][LIGHT] > P[LIGHT],
                G[18][C] > 10 && B[18][S] > P[S], B[19][M] > P[M] + 20 && G[19][RB] < -10, G[20][V] > 20 && B[20][C] > P[C],
                B[21][DARK] > B[21][LIGHT] && G[21][RB] > 20, G[22][S] > 80, G[23][M] > 254 && B[23][C] == 0 && B[23][M] < 128,
                B[24][C] < P[C] && B[24][L] > P[L], B[25][Q] == 1 && P[Q] < 1, B[26][D] < P[D] && B[26][L] > P[L],
                G[27][RB] > 20 && B[27][M] > P[M], G[28][D] > 5 && G[28][C] == 0, G[29][V] < -20, G[30][C] > 20,
                B[31][RB] > P[RB] && G[31][RB] > 20, B[32][RB] < P[RB] && G[32][RB] < -20, G[33][V] > 20 && G[33][RB] > 20 && B[33][C] < P[C]};
        for (int f = 0; f < 34; f++)
            assertTrue("filter " + f + " " + Arrays.toString(B[f]) + Arrays.toString(G[f]), ok[f]);
    }

    @Test
    public void eachSliderMovesThePictureItsWayAndBackAt50() {
        EffectCallbacksTest host = new EffectCallbacksTest();
        host.setUp();
        host.callbacks.setImage(photo, new EffectParams());
        idle();
        int[] buttons = {R.id.button_brightness, R.id.button_contrast, R.id.button_temperature, R.id.button_saturation,
                R.id.button_tint, R.id.button_sharpen, R.id.button_blur, R.id.button_highlights, R.id.button_shadows};
        // The measure each slider should raise as it goes up; the blur slider (i == 6) lowers D,
        // so it is negated.
        int[] measures = {L, S, RB, C, H, D, D, LIGHT, DARK};
        for (int i = 0; i < 9; i++) {
            host.click(buttons[i]);
            float[] m = new float[3];
            for (int j = 0; j < 3; j++) {
                host.fragment.seekBar.setProgress(new int[]{20, 80, 50}[j]);
                // setProgress from code does not call onStopTrackingTouch, which is called here by
                // hand.
                host.fragment.seekBarListener.onStopTrackingTouch(host.fragment.seekBar);
                idle();
                m[j] = stats(pixels(host.fragment.workingBitmap))[measures[i]] * (i == 6 ? -1 : 1);
            }
            // Progress 20, 80, then 50: the neutral value must land between the low and the high
            // one.
            assertTrue("slider " + i + Arrays.toString(m), m[0] < m[2] && m[2] < m[1]);
            // Back at 50 every slider must give the photo back exactly.
            assertArrayEquals(pixels(photo), pixels(host.fragment.workingBitmap));
        }
    }

    @Test
    public void autoSetBrightensADarkFlatPhotoAndLeavesAMidGreyOne() {
        EffectCallbacksTest host = new EffectCallbacksTest();
        host.setUp();
        // grey is reused as a dark flat colour for the auto-set case.
        grey.eraseColor(0xFF302820);
        for (int i = 0; i < W * W; i++) // mid grey and sharp: a black and white checker
            photo.setPixel(i % W, i / W, (i + i / W) % 2 == 0 ? Color.WHITE : Color.BLACK);
        int[][] got = new int[2][];
        for (int k = 0; k < 2; k++) {
            host.callbacks.setImage(k == 0 ? grey : photo, new EffectParams());
            idle();
            host.click(R.id.button_contrast);
            host.click(R.id.button_auto_set_parameters);
            EffectParams p = host.fragment.params;
            got[k] = new int[]{p.getEffect(), p.getFrame(), host.fragment.seekBar.getProgress()};
            if (k == 0) // the dark photo ends brighter
                assertTrue(stats(pixels(host.fragment.workingBitmap))[L] > stats(pixels(grey))[L] + 10);
        }
        // The dark photo raises both values above 50, and the contrast slider then shows getFrame.
        assertTrue(got[0][0] > 50 && got[0][1] > 50 && got[0][2] == got[0][1]);
        // The black and white checker needs no change, so both values and the slider stay at 50.
        assertArrayEquals(new int[]{50, 50, 50}, got[1]);
        assertArrayEquals(pixels(photo), pixels(host.fragment.workingBitmap));
    }
}
