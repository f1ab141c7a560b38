package app.effect.editor;

import android.os.Parcel;
import android.os.Parcelable;

import app.effect.tiltshift.TiltShiftParams;

/**
 * The effect screen's settings: the chosen entry of each list, the nine slider levels and tilt
 * shift. Levels run 0-100 with 50 neutral. Each adjustment button edits the level that
 * SeekBarHandler reaches through its category, and that level gives the value applyAllFilters
 * passes on (neutral at 50):
 * <ul>
 * <li>0 Brightness, getEffect: brightness = level - 50, lighter above 0.</li>
 * <li>1 Contrast, getFrame: contrast = level - 50, stronger above 0.</li>
 * <li>2 Temperature, getLight: applyAllFilters scales red up and blue down by (level - 50) / 250,
 * warmer above 50.</li>
 * <li>3 Saturation, textureStrength: applyAllFilters sets the saturation to level / 50, more
 * colour above 50 and grey at 0.</li>
 * <li>4 Tint, getBrightness: getHue(), a hue rotation of (level - 50) * 1.8 degrees.</li>
 * <li>5 Sharpen, getTemperature, and 6 Blur, getContrast: getSharpness() = sharpen level - blur
 * level, sharper above 0 and blurred below.</li>
 * <li>7 Highlights, getSaturation: glow = (level - 50) / 50, brighter highlights above 0.</li>
 * <li>8 Shadows, getTint: getGamma() = 2^((level - 50) / 50), lighter shadows above 1.</li>
 * </ul>
 */
public class EffectParams implements Parcelable {
    /**
     * Which level the slider edits, 0 to 8 as above.
     */
    public int category;
    public int filterIndex, borderIndex, textureIndex, overlayIndex;
    public int previewLevel;
    public int brightness, contrast;
    public float glow, vignette, strength;
    public int light = 50, textureStrength = 50, brightnessLevel = 50, temperature = 50,
            contrastLevel = 50, tint = 50;
    public TiltShiftParams tiltShiftParams = new TiltShiftParams();

    public EffectParams() {
    }

    public EffectParams(EffectParams other) {
        copyFrom(other);
    }

    public void copyFrom(EffectParams o) {
        category = o.category;
        filterIndex = o.filterIndex;
        borderIndex = o.borderIndex;
        textureIndex = o.textureIndex;
        overlayIndex = o.overlayIndex;
        previewLevel = o.previewLevel;
        brightness = o.brightness;
        contrast = o.contrast;
        glow = o.glow;
        vignette = o.vignette;
        strength = o.strength;
        light = o.light;
        textureStrength = o.textureStrength;
        brightnessLevel = o.brightnessLevel;
        temperature = o.temperature;
        contrastLevel = o.contrastLevel;
        tint = o.tint;
        tiltShiftParams = new TiltShiftParams(o.tiltShiftParams);
    }

    /**
     * True when anything that shows in the picture differs; the slider's category does not count.
     */
    public boolean hasChangedFrom(EffectParams o) {
        return filterIndex != o.filterIndex || borderIndex != o.borderIndex
                || textureIndex != o.textureIndex || overlayIndex != o.overlayIndex
                || previewLevel != o.previewLevel || brightness != o.brightness
                || contrast != o.contrast || glow != o.glow || vignette != o.vignette
                || strength != o.strength || light != o.light
                || textureStrength != o.textureStrength || brightnessLevel != o.brightnessLevel
                || temperature != o.temperature || contrastLevel != o.contrastLevel
                || tint != o.tint || tiltShiftParams.hasChangedFrom(o.tiltShiftParams);
    }

    /**
     * Every list back to "none", every level to 50 and tilt shift off; the slider keeps its
     * category.
     */
    public void resetAll() {
        int keepCategory = category;
        copyFrom(new EffectParams());
        category = keepCategory;
    }

    public int getEffect() {
        return brightness + 50;
    }

    public void setEffect(int level) {
        brightness = level - 50;
    }

    public int getFrame() {
        return contrast + 50;
    }

    public void setFrame(int level) {
        contrast = level - 50;
    }

    public int getLight() {
        return light;
    }

    public void setLight(int level) {
        light = level;
    }

    public void setTextureStrength(int level) {
        textureStrength = level;
    }

    public int getBrightness() {
        return brightnessLevel;
    }

    public void setBrightness(int level) {
        brightnessLevel = level;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int level) {
        temperature = level;
    }

    public int getContrast() {
        return contrastLevel;
    }

    public void setContrast(int level) {
        contrastLevel = level;
    }

    public int getSaturation() {
        return Math.round(glow * 50) + 50;
    }

    public void setSaturation(int level) {
        glow = (level - 50) / 50f;
    }

    public int getTint() {
        return tint;
    }

    public void setTint(int level) {
        tint = level;
    }

    public int getSharpness() {
        return temperature - contrastLevel;
    }

    public float getGamma() {
        return (float) Math.pow(2, (tint - 50) / 50.0);
    }

    public int getHue() {
        return Math.round((brightnessLevel - 50) * 1.8f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeIntArray(new int[]{category, filterIndex, borderIndex, textureIndex, overlayIndex,
                previewLevel, brightness, contrast, light, textureStrength, brightnessLevel,
                temperature, contrastLevel, tint});
        out.writeFloatArray(new float[]{glow, vignette, strength});
        out.writeParcelable(tiltShiftParams, flags);
    }

    public static final Creator<EffectParams> CREATOR = new Creator<EffectParams>() {
        @Override
        public EffectParams createFromParcel(Parcel in) {
            EffectParams p = new EffectParams();
            int[] i = in.createIntArray();
            p.category = i[0];
            p.filterIndex = i[1];
            p.borderIndex = i[2];
            p.textureIndex = i[3];
            p.overlayIndex = i[4];
            p.previewLevel = i[5];
            p.brightness = i[6];
            p.contrast = i[7];
            p.light = i[8];
            p.textureStrength = i[9];
            p.brightnessLevel = i[10];
            p.temperature = i[11];
            p.contrastLevel = i[12];
            p.tint = i[13];
            float[] f = in.createFloatArray();
            p.glow = f[0];
            p.vignette = f[1];
            p.strength = f[2];
            p.tiltShiftParams = in.readParcelable(TiltShiftParams.class.getClassLoader());
            return p;
        }

        @Override
        public EffectParams[] newArray(int size) {
            return new EffectParams[size];
        }
    };
}
