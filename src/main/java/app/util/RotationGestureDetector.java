package app.util;

import android.view.MotionEvent;

/**
 * Follows the first two fingers and reports, on every move, the angle between the line through
 * them when the second finger went down and the line through them now.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void onRotation(RotationGestureDetector detector);
    }

    public static final int INVALID_POINTER_ID = -1;

    public OnRotationGestureListener listener;
    public int firstId = INVALID_POINTER_ID;
    public int secondId = INVALID_POINTER_ID;
    /**
     * Direction of the starting line, in radians.
     */
    public double startDirection;
    public float angle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Degrees in -180..180 from the starting line to the current one; positive when the fingers
     * turn counter-clockwise on the screen.
     */
    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstId = event.getPointerId(0);
                secondId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (secondId == INVALID_POINTER_ID && firstId != INVALID_POINTER_ID) {
                    secondId = event.getPointerId(event.getActionIndex());
                    startDirection = direction(event);
                    angle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstId != INVALID_POINTER_ID && secondId != INVALID_POINTER_ID) {
                    float degrees = (float) Math.toDegrees(startDirection - direction(event)) % 360;
                    if (degrees < -180) degrees += 360;
                    if (degrees > 180) degrees -= 360;
                    angle = degrees;
                    if (listener != null)
                        listener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int id = event.getPointerId(event.getActionIndex());
                if (id == firstId || id == secondId) {
                    firstId = INVALID_POINTER_ID;
                    secondId = INVALID_POINTER_ID;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstId = INVALID_POINTER_ID;
                secondId = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    public double direction(MotionEvent event) {
        int first = event.findPointerIndex(firstId);
        int second = event.findPointerIndex(secondId);
        return Math.atan2(event.getY(second) - event.getY(first), event.getX(second) - event.getX(first));
    }
}
