package app.cut.listener;

/**
 * The brush sliders of the cut screen: size and hardness (the brush's blur radius).
 */
public interface CutToolView {

    void setSize(int size);

    void setHardness(int hardness);

    /**
     * Puts the panel back as a new one starts.
     */
    void reset();
}
