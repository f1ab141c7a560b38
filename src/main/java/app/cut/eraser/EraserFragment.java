/*
 * Builds a control panel with seek bars for brush size and hardness, eraser, redraw and zoom mode
 * buttons, and undo and redo buttons, and passes each user action to an EraserListener and an
 * UndoRedoListener set from outside. setListener stores the listener and hands it this fragment as
 * an EraserView, so the listener can push values back through setSize, setHardness and the undo
 * and redo enablers. Mode taps go through selectEraser, selectRedraw or selectZoom, which reset
 * the highlight via clearSelection and switch the listener's editing flag. While the view exists,
 * a local broadcast can swap what the eraser and redraw buttons do.
 */
package app.cut.eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.cut.listener.CutToolView;
import app.cut.listener.EraserView;
import app.cut.listener.UndoRedoListener;

import com.collage.halloween.photo.editor.R;

public class EraserFragment extends Fragment implements EraserView, CutToolView {
    public View rootView;

    public TextView hardnessText;
    public TextView sizeText;

    public SeekBar sizeSeekBar;
    public SeekBar hardnessSeekBar;

    /**
     * May stay null; the undo and redo clicks check it before calling it.
     */
    public UndoRedoListener callback;
    /**
     * Unlike callback, this is called without a null check by the mode clicks, the seek bars and
     * the selection methods, so it has to be set before onCreateView runs.
     */
    public EraserListener listener;

    public ImageView undoButton;
    public ImageView redoButton;
    public LinearLayout eraserLayout;
    public LinearLayout redrawLayout;
    public LinearLayout zoomLayout;
    public ImageButton zoomButton;
    public ImageButton eraserButton;
    public ImageButton redrawButton;

    /**
     * Read from the arguments in onCreate; stays 0 when the fragment was created without
     * newInstance.
     */
    public int initialSize;
    public int initialHardness;

    /**
     * Captured in onCreate so that onDestroyView unregisters the receiver from the same
     * LocalBroadcastManager instance that registerToggleReceiver used.
     */
    public FragmentActivity activity;
    public ToggleReceiver toggleReceiver;

    /**
     * The starting values go into the arguments Bundle under "size" and "hardness", which the
     * framework keeps when it recreates the fragment; onCreate reads them back.
     */
    public static EraserFragment newInstance(int initialSize, int initialHardness) {
        EraserFragment fragment = new EraserFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("size", initialSize);
        bundle.putInt("hardness", initialHardness);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            initialSize = getArguments().getInt("size");
            initialHardness = getArguments().getInt("hardness");
        }

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cut_eraser_fragment, container, false);
        Context context = getContext();

        hardnessText = (TextView) rootView.findViewById(R.id.tvHardnessCount);
        sizeText = (TextView) rootView.findViewById(R.id.tvSizeCount);

        sizeSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_size_cut);
        hardnessSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_hardness_cut);

        // Progress is set before setupSeekBarListeners attaches the change callbacks, so no
        // callback fires here, and the two counters are filled in by hand on the next lines.
        sizeSeekBar.setProgress(initialSize);
        hardnessSeekBar.setProgress(initialHardness);

        sizeText.setText(String.valueOf(initialSize));
        hardnessText.setText(String.valueOf(initialHardness));

        undoButton = (ImageView) rootView.findViewById(R.id.btn_eraser_undo_cut);
        redoButton = (ImageView) rootView.findViewById(R.id.btn_eraser_redo_cut);

        eraserLayout = rootView.findViewById(R.id.layout_eraser);
        redrawLayout = rootView.findViewById(R.id.layout_redraw);
        zoomLayout = rootView.findViewById(R.id.layout_zoom);
        zoomButton = rootView.findViewById(R.id.btn_zoom_cut);
        eraserButton = (ImageButton) rootView.findViewById(R.id.btn_eraser_cut);
        redrawButton = rootView.findViewById(R.id.btn_redraw_cut);

        // selectEraser goes through clearSelection, which calls listener.setEditing. So the
        // listener must be set before the view is created.
        selectEraser();

        // Both buttons stay off until setUndoEnabled or setRedoEnabled turns them on.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onUndo();
                }
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onRedo();
                }
            }
        });

        // If setListener ran before this point, it has already called attachView once, so the same
        // listener gets attachView twice.
        if (listener != null) {
            listener.attachView(this);
        }

        // Each row and its button do the same thing, but setToggleMode later rewires only the
        // buttons and leaves the rows as set here.
        eraserLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onEraserMode();
                selectEraser();
            }
        });

        redrawLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRedrawMode();
                selectRedraw();
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onEraserMode();
                selectEraser();
            }
        });

        redrawButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRedrawMode();
                selectRedraw();
            }
        });

        // Zoom sends no mode call to the listener; its only effect on the listener is
        // setEditing(false) inside selectZoom.
        zoomLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectZoom();
            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectZoom();
            }
        });

        setupSeekBarListeners();
        // Paired with the unregister in onDestroyView, so each view that gets built registers a
        // new receiver and releases it when the view goes away.
        registerToggleReceiver();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(toggleReceiver);
        super.onDestroyView();
    }

    /**
     * Each move of a bar updates its counter and passes the value on at once, and lifting the
     * finger sends the matching Finished call once. onProgressChanged also fires, with fromUser
     * false, when setSize or setHardness changes the value, and that value is passed on the same
     * way.
     */
    public final void setupSeekBarListeners() {

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeText.setText(String.valueOf(progress));
                listener.onSizeChanged(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onSizeChangeFinished();
            }
        });

        hardnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hardnessText.setText(String.valueOf(progress));
                listener.onHardnessChanged(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onHardnessChangeFinished();
            }
        });
    }

    /**
     * Moves the bar only after the view exists. The bar's change callback then updates the counter
     * and sends the value back to listener.onHardnessChanged.
     */
    @Override
    public void setHardness(int hardness) {
        if (hardnessSeekBar != null) {
            hardnessSeekBar.setProgress(hardness);
        }
    }

    @Override
    public void setSize(int size) {
        if (sizeSeekBar != null) {
            sizeSeekBar.setProgress(size);
        }
    }

    /**
     * Puts the panel back as a new one starts: nothing to undo or redo.
     */
    @Override
    public void reset() {
        setUndoEnabled(false);
        setRedoEnabled(false);
    }

    /**
     * Implements an interface method with an empty body, so the end of an erase changes nothing in
     * this panel.
     */
    @Override
    public void onEraseFinished(){

    }

    /**
     * The null check allows a call before onCreateView has found the button; such a call is
     * dropped, and onCreateView then disables both buttons anyway.
     */
    @Override
    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    /**
     * listener must not be null, because attachView is called on it straight away.
     */
    public void setListener(EraserListener listener) {
        this.listener = listener;
        listener.attachView(this);
    }

    public void setCallback(UndoRedoListener callback) {
        this.callback = callback;
    }

    /**
     * Example: with swapped true, tapping redrawButton calls onEraserMode and highlights
     * eraserButton, so the highlight lands on the button that was not tapped. The false branch
     * restores the wiring that onCreateView set. The buttons are used directly here, so the view
     * must already be built.
     */
    public void setToggleMode(boolean swapped) {

        // When toggled, the eraser and redraw buttons swap their actions.
        if (swapped) {
            redrawButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onEraserMode();
                    selectEraser();
                }
            });
            eraserButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onRedrawMode();
                    selectRedraw();
                }
            });
        } else {
            eraserButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onEraserMode();
                    selectEraser();
                }
            });
            redrawButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onRedrawMode();
                    selectRedraw();
                }
            });
        }
    }

    /**
     * Leaves the undo and redo buttons as they were, unlike selectZoom.
     */
    public void selectEraser() {
        clearSelection();
        eraserButton.setSelected(true);
    }

    public void selectRedraw() {
        clearSelection();
        redrawButton.setSelected(true);
    }

    /**
     * clearSelection first sets the listener's editing to true, and the next line turns it back
     * to false. Swapping these two calls would leave editing on in zoom mode.
     */
    public void selectZoom() {
        clearSelection();
        zoomButton.setSelected(true);
        listener.setEditing(false);
        setUndoEnabled(false);
        setRedoEnabled(false);
    }

    /**
     * Always turns the listener's editing back on. Mode methods that must keep it off have to call
     * this first.
     */
    public void clearSelection() {
        redrawButton.setSelected(false);
        eraserButton.setSelected(false);
        zoomButton.setSelected(false);
        listener.setEditing(true);
    }


    /**
     * The action string has to match the one checked in ToggleReceiver.onReceive and the one used
     * by whatever sends the broadcast.
     */
    public final void registerToggleReceiver() {
        toggleReceiver = new EraserFragment.ToggleReceiver();
        IntentFilter toggleFilter = new IntentFilter();
        toggleFilter.addAction("toggle-broadcastintent");
        LocalBroadcastManager.getInstance(activity).registerReceiver(toggleReceiver, toggleFilter);
    }

    /**
     * Called from this panel: setEditing from the selection methods, the size and hardness methods
     * on each bar change and once when the finger lifts, and the mode methods from the eraser and
     * redraw rows and buttons.
     */
    public interface EraserListener {
        void setEditing(boolean editing);

        void attachView(EraserView view);

        void onSizeChanged(int size);

        void onHardnessChanged(int hardness);

        void onSizeChangeFinished();

        void onHardnessChangeFinished();

        void onEraserMode();

        void onRedrawMode();
    }

    /**
     * An inner, non-static class, so onReceive can call setToggleMode on this fragment. A missing
     * "isToggle" extra reads as false, which restores the normal button wiring.
     */
    public class ToggleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("toggle-broadcastintent")) {
                boolean swapped = intent.getBooleanExtra("isToggle", false);
                setToggleMode(swapped);
            }
        }
    }

}
