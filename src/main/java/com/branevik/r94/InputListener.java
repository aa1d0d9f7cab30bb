/*
 * Turns touch events on a SurfaceView into native calls, with every coordinate converted from
 * pixels to density-independent points. Each event goes to the pinch detector first, whose
 * callbacks send pinch gestures through PinchListener. Touch input is then dropped unless
 * ActivityGlView reports its surface as created. Moves report every pointer, while presses and
 * lifts report only the pointer that changed. A lone-pointer lift in a gesture that never pinched
 * is also sent as a tap.
 */
package com.branevik.r94;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;

public class InputListener implements View.OnTouchListener {

    /**
     * These values are passed as the state argument for both touch input and pinch gestures.
     */
    public static final int STATE_BEGIN = 0, STATE_CHANGE = 1, STATE_END = 2;

    private final ScaleGestureDetector mPinch;
    private final SurfaceView mSurfaceView;
    private final float mDisplayDensity;
    private boolean mPinching = false;

    public InputListener(SurfaceView surfaceView, float displayDensity) {
        mSurfaceView = surfaceView;
        // A density of zero or below falls back to 1, so points() never divides by zero.
        mDisplayDensity = (displayDensity <= 0)? 1 : displayDensity;
        mPinch = new ScaleGestureDetector(surfaceView.getContext(), new PinchListener());
    }

    private int points(float pixels) {
        // The cast truncates, so at density 2.0 both 300 and 301 pixels become 150 points.
        return (int) (pixels / mDisplayDensity);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // A new gesture is not a pinch until the detector says so.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
            mPinching = false;

        // The pinch detector sees every event first
        mPinch.onTouchEvent(e);

        // Ignore input until the surface is running
        if (ActivityGlView.getSurfaceState() != ActivityGlView.SURFACE_CREATED)
            return true;

        // The surface size is sent in the same point units as the coordinates.
        int renderSurfaceWidth = points(mSurfaceView.getWidth());
        int renderSurfaceHeight = points(mSurfaceView.getHeight());

        int inputState;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            inputState = STATE_BEGIN;
            break;
        case MotionEvent.ACTION_MOVE:
            inputState = STATE_CHANGE;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            inputState = STATE_END;
            break;
        default:
            // Other actions, such as hover, are ignored
            return true;
        }

        if (inputState == STATE_CHANGE) {
            // A move event carries current positions for all pointers, so each one is reported.
            for (int i = 0; i < e.getPointerCount(); ++i)
                nativePassInput(e.getPointerId(i),
                                points(e.getX(i)), points(e.getY(i)),
                                inputState,
                                renderSurfaceWidth, renderSurfaceHeight);
            return true;
        }

        // For presses and lifts, only the pointer at the action index changed state.
        int i = e.getActionIndex();
        nativePassInput(e.getPointerId(i),
                        points(e.getX(i)), points(e.getY(i)),
                        inputState,
                        renderSurfaceWidth, renderSurfaceHeight);

        // A single pointer lifted, not cancelled, in a gesture that never pinched is a tap.
        if (e.getActionMasked() == MotionEvent.ACTION_UP && !mPinching && e.getPointerCount() == 1) {
            // With one pointer, i is 0, so the tap is at the lifted pointer's position.
            nativePassTapGesture(points(e.getX(i)), points(e.getY(i)));
        }

        return true;
    }

    /**
     * mPinching stays true from onScaleBegin until the next gesture begins, so lifts during and
     * after a pinch are not taken as taps.
     */
    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinching = true;
            send(detector, STATE_BEGIN);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            send(detector, STATE_CHANGE);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            send(detector, STATE_END);
        }

        private void send(ScaleGestureDetector d, int state) {
            int focusX = points(d.getFocusX()), focusY = points(d.getFocusY());
            // The pinch is sent as two synthetic touches on a horizontal line, each half the span
            // from the focus. A focus x of 200 with a span of 100 gives x values of 150 and 250.
            // Rotation is always 0.
            int halfSpan = points(d.getCurrentSpan()) / 2;
            nativePassPinchGesture(state, d.getScaleFactor(), 0,
                                   focusX - halfSpan, focusY,
                                   focusX + halfSpan, focusY);
        }
    }

    private static native void nativePassInput(int pid, int x, int y, int inputState, int screenWidth, int screenHeight);
    private static native void nativePassTapGesture(int x, int y);
    private static native void nativePassPinchGesture(int state, float scale, float rotation,
                                                      int touch0X, int touch0Y, int touch1X, int touch1Y);
}
