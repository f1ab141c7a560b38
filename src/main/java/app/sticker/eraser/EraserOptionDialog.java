/*
 * Shows a one-slider AlertDialog whose maximum depends on the mode. The OK button only dismisses
 * it, because every slider change has already reached the listener.
 */
package app.sticker.eraser;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.SeekBar;

import com.collage.halloween.photo.editor.R;

/**
 * A dialog with one slider for the sticker eraser's size or hardness (its edge blur); each move
 * of the slider is handed to the listener at once.
 */
public class EraserOptionDialog {
    public static final int MAX_SIZE = 100;
    public static final int MAX_HARDNESS = 25;

    public enum Mode {SIZE, HARDNESS}

    public interface OnValueChangeListener {
        void onValueChange(int value);
    }

    public static void show(Activity activity, Mode mode, int value, final OnValueChangeListener listener) {
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(mode == Mode.SIZE ? MAX_SIZE : MAX_HARDNESS);
        // Set before the change listener is attached, so the starting value is not reported back.
        // SeekBar keeps progress within 0 to max.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes are reported as well, since fromUser is ignored.
                listener.onValueChange(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        new AlertDialog.Builder(activity)
                .setTitle(mode == Mode.SIZE ? R.string.sticker_eraser_size : R.string.sticker_eraser_hardness)
                .setView(seekBar)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
