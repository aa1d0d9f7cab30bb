/*
 * Hosts the native engine on a full screen SurfaceView, with a text overlay that reports how
 * content unpacking is going. onCreate starts ContentUnpacker on a worker thread, and its
 * callbacks record the content root and drive the overlay through say. The first surfaceCreated
 * starts the game and voice; after that the surface callbacks only bring graphics up or shut them
 * down, and onDestroy stops the game and voice. The static mSingleton lets static callers such as
 * releaseFocus check the surface state without holding the activity.
 */
package com.branevik.r94;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

public class ActivityGlView extends Activity implements SurfaceHolder.Callback
{
    private static final String TAG = "r94";

    /**
     * The native methods below bind to the "r94" library, loaded once when the class is first
     * used.
     */
    static
    {
        System.loadLibrary("r94");
    }

    /**
     * Set in onCreate and never cleared here, so getSurfaceState reports the state of the most
     * recently created instance.
     */
    private static ActivityGlView mSingleton;

    /**
     * Values of mSurfaceState; SURFACE_NONE is also returned when no instance exists yet.
     */
    public static final int SURFACE_NONE = 0;
    public static final int SURFACE_CREATED = 1;
    public static final int SURFACE_DESTROYED = 2;

    private int mSurfaceState = SURFACE_NONE;

    private SurfaceView mSurfaceView;

    private InputListener mInput;

    // Voice chat, started with the engine and stopped when the game is left.
    private Voice mVoice;

    // Where the unpacked content lives, once unpacking is done.
    private File mContentRoot;

    private TextView mNotice;

    /**
     * Screen density scale, 1.0 until onCreate reads the display metrics; it is passed to the
     * input listener and to the engine.
     */
    private float mDensity = 1.0f;

    // Once the engine is started, only the graphics follow the surface.
    private boolean mStarted = false;

    /**
     * Set on the unpacker's thread in ready and read through contentReady.
     */
    private boolean mContentReady = false;

    public static final String WEB = "https://site.example";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSingleton = this;

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        mDensity = metrics.density;

        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(this);

        FrameLayout layout = new FrameLayout(this);
        layout.addView(mSurfaceView);

        mNotice = new TextView(this);
        mNotice.setTextColor(Color.WHITE);
        mNotice.setBackgroundColor(0xCC000000);
        mNotice.setPadding(24, 24, 24, 24);
        mNotice.setGravity(Gravity.CENTER);
        // This text stays until ready hides the overlay or failed replaces it.
        mNotice.setText("Getting the game content");

        layout.addView(mNotice);

        setContentView(layout);

        // Unpacking starts before the surface exists, so surfaceCreated can run before it
        // finishes.
        unpackContent();

        mInput = new InputListener(mSurfaceView, mDensity);
        mSurfaceView.setOnTouchListener(mInput);

        // The game runs without a server connection, so voice has no wire to hand frames to.
        mVoice = new Voice(this, null);
        Voice.ask(this);

        Log.i(TAG, "engine version " + nativeVersion());
    }

    private void unpackContent()
    {
        final ContentUnpacker unpacker = new ContentUnpacker(this, getFilesDir());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                unpacker.unpack(new ContentUnpacker.Progress()
                {
                    @Override
                    public void step(String what, int done, int of)
                    {
                        // done counts from zero, so the first of three steps reads "(1 of 3)".
                        say("Unpacking " + what + " (" + (done + 1) + " of " + of + ")");
                    }

                    @Override
                    public void ready(File root)
                    {
                        mContentRoot = root;
                        mContentReady = true;

                        // Null hides the overlay.
                        say(null);

                        Log.i(TAG, "content is at " + root);
                    }

                    @Override
                    public void failed(String message)
                    {
                        // The overlay stays visible with this text and mContentReady stays false.
                        say("The game content is missing from this build. " + message + " The client cannot run without it.");

                        Log.e(TAG, "content: " + message);
                    }
                });
            }
        }).start();
    }

    /**
     * Callable from any thread because the view change always runs through runOnUiThread; null
     * hides the notice and any other text shows it.
     */
    private void say(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (text == null)
                    mNotice.setVisibility(View.GONE);
                else
                {
                    mNotice.setVisibility(View.VISIBLE);
                    mNotice.setText(text);
                }
            }
        });
    }

    public boolean contentReady()
    {
        return mContentReady;
    }

    public static int getSurfaceState()
    {
        // Static so it answers with no instance; before onCreate it returns SURFACE_NONE.
        return mSingleton == null ? SURFACE_NONE : mSingleton.mSurfaceState;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        mSurfaceState = SURFACE_CREATED;

        int width = mSurfaceView.getWidth();
        int height = mSurfaceView.getHeight();

        // Only the first surface starts the game; a later surface, after a surfaceDestroyed, only
        // rebuilds graphics for the running engine.
        if (mStarted == false)
        {
            // If unpacking has not reported ready yet, the engine is given the app's files
            // directory instead.
            String contentRoot = mContentRoot == null ? getFilesDir().getAbsolutePath() : mContentRoot.getAbsolutePath();

            // Zeros and empty strings fill the server connection data, provider, username,
            // password and server id; vrMode is true and the release build passed is "2.0.0".
            nativeStartGame(holder.getSurface(), 0, 0, "", "", 0, contentRoot, mDensity, true, Build.VERSION.RELEASE, Build.DEVICE, "2.0.0", Build.MODEL, width, height);

            mStarted = true;

            // Voice starts only once the engine runs; onRequestPermissionsResult starts it again
            // if the permission comes later.
            mVoice.start();
        }
        else
            nativeStartUpGraphics(holder.getSurface(), mDensity, Build.MODEL, width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Called after surfaceCreated and on each size or format change, so graphics are brought
        // up again with the current width and height.
        nativeStartUpGraphics(holder.getSurface(), mDensity, Build.MODEL, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mSurfaceState = SURFACE_DESTROYED;

        // Only graphics are released; the game keeps running and mStarted stays true.
        nativeShutDownGraphics(holder.getSurface());
    }

    /**
     * The microphone allowed in the dialog while the engine already runs: voice starts now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Before the engine starts this does nothing, because surfaceCreated starts voice itself.
        if (mStarted)
            mVoice.start();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        nativeOnLowMemory();
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so the back key does not finish the activity; the engine handles
        // it.
        nativeHandleBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        nativeStopGame();
        mVoice.stop();
        // Reset so that a new surface on this instance would start the game again.
        mStarted = false;

        super.onDestroy();
    }

    public static void releaseFocus(long textBox)
    {
        // The native focus release runs only while a surface exists; before creation or after
        // destruction the call is dropped.
        if (getSurfaceState() != SURFACE_CREATED)
            return;

        nativeReleaseFocus(textBox);
    }

    private static native void nativeHandleBackPressed();
    private static native void nativeOnLowMemory();
    private static native void nativePassText(long textBox, String text, boolean autoCorrect, int state);

    private static native void nativeShutDownGraphics(Surface surface);
    private static native void nativeStartUpGraphics(Surface surface, float density, String model, int width, int height);
    private static native void nativeReleaseFocus(long textBox);

    private static native void nativeStartGame(Surface surface, int serverConnectionData, int provider, String username, String password, int serverID, String contentRoot, float density, boolean vrMode, String androidVersion, String device, String releaseBuild, String model, int screenWidth, int screenHeight);
    private static native void nativeStopGame();

    private static native int nativeVersion();
}
