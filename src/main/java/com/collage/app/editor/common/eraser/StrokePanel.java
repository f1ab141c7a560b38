/*
 * Hosts the edge slider and passes each of its progress values straight to a StrokeListener as the
 * new stroke size. setListener must be called before the slider first moves, because
 * onProgressChanged calls the listener directly.
 */
package com.collage.app.editor.common.eraser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.collage.halloween.photo.editor.R;

/**
 * The edge tab's panel: one slider for the stroke size the cut-out's edge is softened by.
 */
public class StrokePanel extends Fragment {

    public interface StrokeListener {
        void onStrokeSizeChanged(int size);
    }

    public StrokeListener listener;
    public SeekBar seekBar;

    public void setListener(StrokeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cut_stroke_panel, container, false);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar_stroke_cut);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so a setProgress from code reports a size just as a
                // drag does.
                listener.onStrokeSizeChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }
}
