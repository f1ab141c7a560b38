/*
 * Runs a frame save only once write access to external storage is granted. If the permission is
 * already held, runWithStoragePermission starts the save at once. Otherwise it stores a
 * PermissionRequest in the shared static pendingRequest and then either lets the activity show a
 * rationale or asks the system directly with request code 2. The activity's permission result must
 * be passed to onRequestPermissionsResult, which calls grant() on the stored request when every
 * result is granted, starting the save, and clears the slot in every case.
 */
package app.frame.list;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

public final class StoragePermission {
    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Holds only one request: a second call before the result arrives replaces the first, so only
     * the later index gets saved.
     */
    public static GrantableRequest pendingRequest;

    public static void runWithStoragePermission(FrameActivity target, int index) {
        if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
            target.startSaveTask(index);
        } else {
            pendingRequest = new PermissionRequest(target, index);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
                target.showPermissionRationale(pendingRequest);
            } else {
                // The code 2 used here, in proceed() and in onRequestPermissionsResult must stay
                // the same, or the result falls to the default branch and is ignored.
                ActivityCompat.requestPermissions(target, storagePermissions, 2);
            }
        }
    }

    public static void onRequestPermissionsResult(FrameActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2: // WRITE_EXTERNAL_STORAGE
                if (PermissionUtils.verifyPermissions(grantResults) && pendingRequest != null) {
                    pendingRequest.grant();
                }
                pendingRequest = null;
                break;
            default:
                break;
        }
    }

    public static String[] getStoragePermissions() {
        return storagePermissions;
    }

    public static final class PermissionRequest implements GrantableRequest {

        /**
         * Held weakly so a waiting request does not keep the activity alive. Once it is gone,
         * proceed() and grant() do nothing.
         */
        public final WeakReference<FrameActivity> activityRef;
        public final int position;

        public PermissionRequest(FrameActivity activity, int position) {
            this.activityRef = new WeakReference<>(activity);
            this.position = position;
        }

        @Override
        public void proceed() {
            FrameActivity activity = this.activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, StoragePermission.getStoragePermissions(), 2);
        }

        @Override
        public void grant() {
            FrameActivity activity = this.activityRef.get();
            if (activity == null) return;
            activity.startSaveTask(position);
        }

        @Override
        public void cancel() {
            // nothing to do
        }
    }
}
