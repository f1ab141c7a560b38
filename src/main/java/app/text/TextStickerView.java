package app.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import app.sticker.HandleView;

import com.collage.lib.core.common.decorate.DecorateData;

/**
 * Shows one TextData as TextManager.drawText draws it, laid out to the screen's width. Tapping it
 * while it is selected opens the text editor on it.
 */
public class TextStickerView extends HandleView {
    public TextData textData;
    public TextManager manager;

    public TextStickerView(Context context, TextData textData) {
        super(context);
        this.textData = textData;
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public DecorateData getData() {
        return textData;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public RectF getContentBounds() {
        return TextManager.getBounds(textData, getScreenWidth());
    }

    @Override
    public void drawContent(Canvas canvas) {
        TextManager.drawText(canvas, textData, getScreenWidth());
    }

    @Override
    public void onSelectedTap() {
        if (manager != null)
            manager.editText(this);
    }
}
