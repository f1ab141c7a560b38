package app.cut.listener;

/**
 * What the eraser panel shows of the cut view: whether a stroke can be undone or redone, and the
 * end of a stroke.
 */
public interface EraserView {

    void onEraseFinished();

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);
}
