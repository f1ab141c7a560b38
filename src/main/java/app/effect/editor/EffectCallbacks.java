/*
 * Wraps an EffectFragment with a preview image and apply and cancel buttons. setImage may come
 * before or after onCreateView; it stores a copy of the params and the source, and passes them on
 * once the panel exists. onCreateView finds or creates the child panel, gives a new one the stored
 * params as arguments, routes its previews into the preview image, and starts processing when its
 * load listener fires with a source set. apply hands the listener copies of the result and the
 * panel's params.
 */
package app.effect.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.collage.halloween.photo.editor.R;

/**
 * The effects screen FrameActivity shows: the processed picture above an EffectFragment, with
 * apply and cancel. The activity's myClickHandler forwards the layout's clicks here.
 */
public class EffectCallbacks extends Fragment {

    public interface Listener {
        void onCancel();

        void onApply(Bitmap result, EffectParams params);
    }

    public interface EffectCallback {
        void onProcessingChanged(boolean processing);
    }

    public interface EffectSelectedListener {
        void onEffectSelected(int category);
    }

    public static final String EFFECT_TAG = "effect_fragment";

    public EffectFragment effectFragment;
    public ImageView previewView;
    public Listener listener;
    public Bitmap sourceBitmap;
    public EffectParams params;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows bitmap with params (copied). Before the effect panel is ready both wait for it.
     */
    public void setImage(Bitmap bitmap, EffectParams params) {
        sourceBitmap = bitmap;
        // A copy, so changes made by the panel never reach the caller's object.
        this.params = new EffectParams(params);
        if (previewView != null)
            previewView.setImageBitmap(bitmap);
        // A panel that already has params gets the new source and these params; one still without
        // params gets only the bitmap.
        if (effectFragment != null && effectFragment.params != null) {
            effectFragment.replaceSource(bitmap);
            effectFragment.setParams(this.params);
        } else if (effectFragment != null) {
            effectFragment.setSourceBitmap(bitmap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_effect_callbacks, container, false);
        previewView = (ImageView) view.findViewById(R.id.effect_preview);
        if (sourceBitmap != null)
            previewView.setImageBitmap(sourceBitmap);

        // A fragment kept across recreation is found by tag; it brings back its saved params.
        effectFragment = (EffectFragment) getChildFragmentManager().findFragmentByTag(EFFECT_TAG);
        if (effectFragment == null) {
            effectFragment = new EffectFragment();
            if (params != null) {
                Bundle arguments = new Bundle();
                // A further copy goes into the arguments under the key the string resource names.
                arguments.putParcelable(getString(R.string.effect_parameter_bundle_name), new EffectParams(params));
                effectFragment.setArguments(arguments);
            }
            // commit runs later, so the panel is not attached when this method returns; the calls
            // below only set fields on it.
            getChildFragmentManager().beginTransaction().add(R.id.effect_fragment_container, effectFragment, EFFECT_TAG).commit();
        }
        effectFragment.setShowNavigation(true);
        if (sourceBitmap != null)
            effectFragment.setSourceBitmap(sourceBitmap);
        effectFragment.setPreviewListener(new EffectFragment.PreviewListener() {
            @Override
            public void onPreview(Bitmap bitmap) {
                // previewView is the view inflated in this call.
                previewView.setImageBitmap(bitmap);
            }
        });
        effectFragment.loadListener = new EffectConfig.EffectLoadListener() {
            @Override
            public void onLoad() {
                // Processing waits both for the panel's load and for a source bitmap.
                if (effectFragment.sourceBitmap != null)
                    effectFragment.startProcessing();
            }
        };
        return view;
    }

    /**
     * Hands a copy of the processed picture (the source when nothing was processed yet) and of
     * the params to the listener.
     */
    public void apply() {
        // A null workingBitmap means nothing has been processed yet.
        Bitmap result = effectFragment.workingBitmap != null ? effectFragment.workingBitmap : sourceBitmap;
        // listener is not checked for null, so setListener must come before apply; the mutable
        // copy leaves the listener free to change or keep it.
        listener.onApply(result.copy(Bitmap.Config.ARGB_8888, true), new EffectParams(effectFragment.params));
    }

    public boolean onBackPressed() {
        // False when there is no panel or it did not take the back press.
        return effectFragment != null && effectFragment.handleBack();
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.button_effect_apply) {
            apply();
        } else if (id == R.id.button_effect_cancel) {
            listener.onCancel();
        } else if (effectFragment != null) {
            effectFragment.onMenuClick(id);
        }
    }
}
