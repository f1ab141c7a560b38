/*
 * Holds one frame's two placement offsets and the drawable ids of its mask, its frame image and
 * its list thumbnail; the constructor sets every field once.
 */
package app.frame.list;

public class FrameData {
    public float offsetX;
    public float offsetY;
    public int maskResId;
    public int frameResId;
    public int thumbResId;

    public FrameData(float offsetX, float offsetY, int maskResId, int frameResId, int thumbResId) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.maskResId = maskResId;
        this.frameResId = frameResId;
        this.thumbResId = thumbResId;
    }
}
