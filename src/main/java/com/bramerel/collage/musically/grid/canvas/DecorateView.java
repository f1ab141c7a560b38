/*
 * Base view for decorations whose members are defaults: containsPoint and isInteractive report
 * false, getData returns null, getScaleFactor returns -2.0f, and setMatrix, reset and
 * setDecorateViewSelected do nothing. It holds a touch-up listener that receives DecorateData.
 * confirmDelete shows a cancelable confirmation dialog whose positive button detaches a given view
 * from its parent and then calls reset on this instance.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.collage.lib.core.common.decorate.DecorateData;
import com.collage.lib.core.common.decorate.DecorateMatrix;

import com.collage.halloween.photo.editor.R;

public class DecorateView extends View {
    /**
     * Assigned through setOnDecorateViewTouchUp.
     */
    public OnTouchUpListener onTouchUpListener;

    public DecorateView(Context context) {
        super(context);
    }

    public DecorateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecorateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean containsPoint(float x, float y) {
        return false;
    }

    public boolean isInteractive() {
        return false;
    }

    public void reset() {
    }

    public void setOnDecorateViewTouchUp(OnTouchUpListener onTouchUpListener) {
        this.onTouchUpListener = onTouchUpListener;
    }

    public void setDecorateViewSelected(boolean selected) {
    }

    public interface OnTouchUpListener {
        void onTouchUp(DecorateData decorateData);
    }

    public void setMatrix(DecorateMatrix decorateMatrix) {
    }

    public DecorateData getData() {
        return null;
    }

    public float getScaleFactor(float f, float f2) {
        return -2.0f;
    }

    /**
     * The view removed is the argument, which need not be this instance, while reset is always
     * called on this instance.
     */
    public void confirmDelete(Context context, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.collage_lib_delete_message).setCancelable(true).setPositiveButton(context.getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewGroup parent = (ViewGroup) view.getParent();
                // A view that is already detached is left alone, and reset is then skipped too.
                if (parent != null) {
                    parent.removeView(view);
                    DecorateView.this.reset();
                }
            }
        }).setNegativeButton(context.getString(R.string.negative_dialog_button), new CancelClickListener());
        builder.create().show();
    }

    /**
     * Has an empty body; the AlertDialog dismisses itself after a button click, so cancel only
     * closes the dialog.
     */
    public class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
    }
}
