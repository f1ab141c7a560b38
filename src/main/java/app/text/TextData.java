package app.text;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.collage.lib.core.common.decorate.DecorateData;

/**
 * A text on the picture: what it says, its size and colour, and where it lies before its matrix
 * ((x, y) is the top-left of its layout). Parcelable, so texts survive the activity's re-creation.
 */
public class TextData extends DecorateData implements Parcelable {
    public String text = "";
    public float textSize;
    public int color = Color.WHITE;
    public float x;
    public float y;

    /**
     * True while the text was never moved, scaled or rotated.
     */
    public boolean hasNoMatrix() {
        return matrix.isIdentity();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        float[] values = new float[9];
        matrix.getValues(values);
        dest.writeString(text);
        dest.writeFloat(textSize);
        dest.writeInt(color);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloatArray(values);
    }

    public static final Creator<TextData> CREATOR = new Creator<TextData>() {
        @Override
        public TextData createFromParcel(Parcel in) {
            TextData data = new TextData();
            data.text = in.readString();
            data.textSize = in.readFloat();
            data.color = in.readInt();
            data.x = in.readFloat();
            data.y = in.readFloat();
            data.matrix.setValues(in.createFloatArray());
            return data;
        }

        @Override
        public TextData[] newArray(int size) {
            return new TextData[size];
        }
    };
}
