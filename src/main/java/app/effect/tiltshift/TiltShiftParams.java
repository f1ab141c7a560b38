package app.effect.tiltshift;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tilt shift settings: the shape of the sharp region and where it lies. Outside it the picture
 * is blurred.
 */
public class TiltShiftParams implements Parcelable {
    /**
     * NONE is off; LINEAR keeps a horizontal band sharp, RADIAL a circle.
     */
    public enum TiltShiftMode {NONE, LINEAR, RADIAL}

    public TiltShiftMode mode = TiltShiftMode.NONE;
    /**
     * The centre of the sharp region, as fractions of the picture's width and height.
     */
    public float centerX = 0.5f, centerY = 0.5f;
    /**
     * Half the band's height, or the circle's radius, as a fraction of the picture's shorter side.
     */
    public float size = 0.2f;

    public TiltShiftParams() {
    }

    public TiltShiftParams(TiltShiftParams other) {
        mode = other.mode;
        centerX = other.centerX;
        centerY = other.centerY;
        size = other.size;
    }

    public boolean hasChangedFrom(TiltShiftParams o) {
        return mode != o.mode || centerX != o.centerX || centerY != o.centerY || size != o.size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mode.ordinal());
        out.writeFloatArray(new float[]{centerX, centerY, size});
    }

    public static final Creator<TiltShiftParams> CREATOR = new Creator<TiltShiftParams>() {
        @Override
        public TiltShiftParams createFromParcel(Parcel in) {
            TiltShiftParams p = new TiltShiftParams();
            p.mode = TiltShiftMode.values()[in.readInt()];
            float[] f = in.createFloatArray();
            p.centerX = f[0];
            p.centerY = f[1];
            p.size = f[2];
            return p;
        }

        @Override
        public TiltShiftParams[] newArray(int size) {
            return new TiltShiftParams[size];
        }
    };
}
