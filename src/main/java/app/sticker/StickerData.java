package app.sticker;

import com.collage.lib.core.common.decorate.DecorateData;

/**
 * A sticker's place: its bitmap is drawn at (left, top) through the matrix.
 */
public class StickerData extends DecorateData {
    public float left;
    public float top;
}
