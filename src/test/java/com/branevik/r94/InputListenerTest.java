/*
 * Tests that touches on the game view's surface reach the engine in density-independent points,
 * and only while a surface exists. `event()` builds multi-pointer MotionEvents from x, y pairs,
 * with pointer ids 0, 1 and so on. The test runs at xhdpi, density 2, so every coordinate and the
 * surface size are halved. It checks the press, move, lift and tap lines of one finger, then the
 * pinch lines of a two-finger spread.
 */
package com.branevik.r94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class InputListenerTest
{
    /**
     * Each pair in `xy` becomes one finger pointer; an odd trailing value is dropped by the
     * integer division.
     */
    private static MotionEvent event(int action, float... xy)
    {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];

        for (int i = 0; i < count; i++)
        {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }

        long now = SystemClock.uptimeMillis();

        // Down time and event time are both now; the remaining arguments give no meta or button
        // state and a precision of 1.
        return MotionEvent.obtain(now, now, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Touches, a tap and a pinch (whose last lift is no tap) reach the engine in points (density 2), only while a surface exists. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void touchesTapsAndPinchesReachTheEngineInPoints() throws Exception
    {
        ActivityController<ActivityGlView> controller = ActivityGlViewTest.open().setup();
        ActivityGlView view = controller.get();
        View surface = ActivityGlViewTest.child(view, 0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ActivityGlViewTest.holder(view);

        List<String> before = Host.trace();
        // Before `surfaceCreated` the engine must hear nothing, even for a full press and lift.
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 301, 201));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 301, 201));
        assertEquals(0, Host.traceSince(before).size());

        ActivityGlViewTest.create(holder);
        before = Host.trace();
        // With a surface, 301 and 201 become 150.5 and 100.5 and are traced as x=150 y=100. States
        // run 0 for press, 1 for move and 2 for lift, then a tap at the lift point follows.
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 301, 201));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 401, 201));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 401, 201));
        List<String> told = Host.traceSince(before);
        // The engine is told the surface size in points too, so each dimension is halved.
        String size = " size=" + surface.getWidth() / 2 + "x" + surface.getHeight() / 2;
        assertEquals(Arrays.asList("nativePassInput pid=0 x=150 y=100 state=0" + size,
                "nativePassInput pid=0 x=200 y=100 state=1" + size,
                "nativePassInput pid=0 x=200 y=100 state=2" + size,
                "nativePassTapGesture x=200 y=100"), told);

        before = Host.trace();
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 500));
        // The pointer index sits in the action's index bits, so this marks pointer 1 as the one
        // that went down.
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 500, 700, 500));
        // The fingers spread from 600 to 800 pixels apart; halved, they are traced as 0,250 and
        // 400,250.
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 500, 800, 500));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 500, 800, 500));
        surface.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 500));
        List<String> pinch = new ArrayList<>();

        for (String line : Host.traceSince(before))
        {
            // Only gesture lines are kept, since raw touch lines are not counted here.
            if (line.startsWith("nativePassPinchGesture") || line.startsWith("nativePassTapGesture"))
                pinch.add(line);
        }

        // Exactly three pinch lines and no tap: the last lift of a pinch must not count as a tap.
        assertEquals(pinch.toString(), 3, pinch.size());
        assertEquals("nativePassPinchGesture state=0 scale=1.00 rotation=0.00 touch0=0,250 touch1=400,250", pinch.get(0));
        assertEquals("nativePassPinchGesture state=1 scale=1.00 rotation=0.00 touch0=0,250 touch1=400,250", pinch.get(1));
        assertTrue(pinch.get(2), pinch.get(2).startsWith("nativePassPinchGesture state=2 "));
        controller.pause().stop().destroy();
    }
}
