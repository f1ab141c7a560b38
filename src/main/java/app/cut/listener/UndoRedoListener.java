package app.cut.listener;

/**
 * What the undo and redo buttons of the eraser panel call.
 */
public interface UndoRedoListener {

    void onUndo();

    void onRedo();
}
