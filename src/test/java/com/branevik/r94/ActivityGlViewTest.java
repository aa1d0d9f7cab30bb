/*
 * Tests the game view activity by driving its SurfaceView's fake holder and its lifecycle, then
 * checking the calls the engine trace records, in order. `open()` builds the activity with place
 * id 1818, as the games list would. `child()` reaches into the layout's root view, where index 0
 * is the SurfaceView and index 1 the notice. `create()` and `destroy()` fire every registered
 * surface callback, and InputListenerTest and VoiceTest reuse these helpers.
 */
package com.branevik.r94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ActivityGlViewTest
{
    /** The game view as the games list opens it. */
    static ActivityController<ActivityGlView> open()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGlView.class).putExtra("placeId", 1818L);

        return Robolectric.buildActivity(ActivityGlView.class, intent);
    }

    static View child(ActivityGlView view, int index)
    {
        ViewGroup content = view.findViewById(android.R.id.content);

        // Relies on the layout having one root ViewGroup under the content frame, with the surface
        // first and the notice second.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static ShadowSurfaceView.FakeSurfaceHolder holder(ActivityGlView view)
    {
        return shadowOf((SurfaceView) child(view, 0)).getFakeSurfaceHolder();
    }

    static void create(ShadowSurfaceView.FakeSurfaceHolder holder)
    {
        // The callbacks are copied first, so a callback that registers or removes one during the
        // call cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
    }

    static void destroy(ShadowSurfaceView.FakeSurfaceHolder holder)
    {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceDestroyed(holder);
    }

    @Test
    public void unpacksThenRunsTheEngineThroughTheSurfaceAndTheActivityLife() throws Exception
    {
        // The trace file keeps lines from earlier tests in the same JVM, so the lines so far are
        // kept and only later ones are compared.
        List<String> before = Host.trace();
        ActivityController<ActivityGlView> controller = open().create();
        final ActivityGlView view = controller.get();

        final TextView notice = (TextView) child(view, 1);
        assertEquals("Getting the game content", notice.getText().toString());
        // The listener is attached before the wait so it records every unpack message, one per
        // pack, in order.
        List<String> said = Host.texts(notice);
        // Unpacking finishes on another thread; the test waits until the content is ready and the
        // notice is hidden.
        Host.waitFor("the content", () -> view.contentReady() && notice.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Unpacking content (1 of 2)", "Unpacking platformcontent (2 of 2)"), said);

        controller.start().resume().visible();
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(view);
        create(holder);
        // An 800 by 480 surface, which must reappear as `size=800x480` in the graphics start line.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
        ActivityGlView.releaseFocus(5);
        destroy(holder);
        // This call comes while no surface exists, and the trace must show only `box=5`, so it
        // does not reach the engine.
        ActivityGlView.releaseFocus(6);
        create(holder);
        view.onLowMemory();
        view.onBackPressed();
        controller.pause().stop().destroy();

        List<String> told = Host.traceSince(before);
        // Nine calls are expected; the whole list is the failure message, so a mismatch shows what
        // was sent.
        assertEquals(told.toString(), 9, told.size());
        String root = view.getFilesDir().getAbsolutePath();
        // With default density the engine gets 1.00, and its root must be the app's files
        // directory.
        assertTrue(told.get(0), told.get(0).startsWith("nativeStartGame server=0 provider=0 username= server=0 root=" + root + " density=1.00 vr=1 "));
        assertTrue(told.get(0), told.get(0).contains(" release=2.0.0 "));
        assertTrue(told.get(1), told.get(1).startsWith("nativeStartUpGraphics density=1.00 ") && told.get(1).endsWith(" size=800x480"));
        assertEquals("nativeReleaseFocus box=5", told.get(2));
        assertEquals("nativeShutDownGraphics", told.get(3));
        assertTrue(told.get(4), told.get(4).startsWith("nativeStartUpGraphics "));
        // Low memory and back press are forwarded in turn; destroying the activity stops the game
        // and then voice.
        assertEquals(Arrays.asList("nativeOnLowMemory", "nativeHandleBackPressed", "nativeStopGame", "nativeVoiceStop"), told.subList(5, 9));
    }
}
