/*
 * Tests the launcher screen that unpacks the app's content packs before moving on. A first launch
 * must show progress, write each pack's files and a version stamp under the external files
 * directory, then open the start screen. A later launch with the stamp present goes on at once, to
 * the games list when a session cookie is stored and to the start screen otherwise. Two subclasses
 * change one thing each: `Watched` records the thread that reports each step, and `Lacking` serves
 * assets with no packs in them.
 */
package com.branevik.r94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The app as its launcher starts it: unpacks both packs, then goes to the start screen. */
    @Test
    public void launcherUnpacksTheContentThenOpensTheStartScreen() throws Exception
    {
        // The launcher intent must resolve to the splash, so the manifest's launcher entry is
        // checked too.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());

        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, launch).create();
        TextView notice = splash.get().findViewById(R.id.activity_splash_notice);
        String working = mApp.getString(R.string.splash_working);
        assertEquals(working, notice.getText().toString());

        // Recording starts before the wait, so every progress text set by the copy is caught.
        List<String> shown = Host.texts(notice);
        Host.waitFor("the start screen", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        // With two packs, steps for 0 of 2 and 1 of 2 are expected as 0% and 50%, each after two
        // spaces.
        assertEquals(Arrays.asList(working + "  0%", working + "  50%"), shown);

        File root = mApp.getExternalFilesDir(null);
        assertTrue(new File(root, "content/README.txt").isFile());
        assertTrue(new File(root, "platformcontent/README.txt").isFile());
        // The stamp is named after the version, so it marks this version's content as unpacked.
        assertTrue(new File(root, ".unpacked-2.0.0").isFile());
        assertEquals(ActivityStart.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    /** Unpacked before and signed in: straight on to the games list; an empty cookie is signed out. */
    @Test
    public void anUnpackedAppMovesOnAtOnceByTheSession() throws Exception
    {
        // A full first run writes the stamp; the wait covers the copy finishing on its thread.
        Robolectric.buildActivity(ActivitySplash.class).setup();
        Host.waitFor("the stamp", () -> new File(mApp.getExternalFilesDir(null), ".unpacked-2.0.0").isFile());

        // An empty cookie counts as signed out even with a username stored.
        Session.remember(mApp, "", "nobody");
        ActivitySplash signedOut = Robolectric.buildActivity(ActivitySplash.class).create().get();
        assertEquals(ActivityStart.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        // Any cookie under the session name counts as signed in here; the site is not asked.
        Session.remember(mApp, Session.COOKIE + "=token", "player");
        ActivitySplash signedIn = Robolectric.buildActivity(ActivitySplash.class).create().get();
        assertEquals(ActivityGames.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedIn.isFinishing());
    }

    /** A build without the packs: the failure and its reason stay on screen. */
    @Test
    public void aBuildWithoutThePacksSaysWhy() throws Exception
    {
        // `Lacking` reads from the system's assets, which hold neither pack.
        ActivitySplash splash = Robolectric.buildActivity(Lacking.class).setup().get();

        TextView notice = splash.findViewById(R.id.activity_splash_notice);
        String failed = mApp.getString(R.string.splash_failed);
        Host.waitFor("the failure", () -> notice.getText().toString().startsWith(failed));
        assertEquals(failed + "\ncontent is not in the app", notice.getText().toString());
        // On failure nothing is started; the reason stays on screen.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /** The copy runs off the main thread, so the screen stays live while it works. */
    @Test
    public void theCopyRunsOffTheMainThread() throws Exception
    {
        Watched splash = Robolectric.buildActivity(Watched.class).create().get();

        Host.waitFor("the start screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The copy reported its steps from a thread other than the main looper's.
        assertNotEquals(Looper.getMainLooper().getThread(), splash.mCopier);
    }

    /** The splash, noting the thread that the copy reports its steps from. */
    public static class Watched extends ActivitySplash
    {
        /**
         * `volatile` because the copy thread writes it and the test thread reads it.
         */
        volatile Thread mCopier;

        @Override
        public void step(String pack, int done, int total)
        {
            mCopier = Thread.currentThread();
            super.step(pack, done, total);
        }
    }

    /** The splash of a build whose assets hold no packs. */
    public static class Lacking extends ActivitySplash
    {
        @Override
        public AssetManager getAssets()
        {
            // System resources hold only the platform's assets, so opening a pack must fail.
            return Resources.getSystem().getAssets();
        }
    }
}
