/*
 * Shows a progress notice while game content is copied out of the app's assets. It then opens the
 * games list for a signed-in user, or the start screen otherwise. It implements
 * ContentUnpacker.Progress: the unpacker runs on a worker thread and each callback posts to the
 * main thread through mUi. A 60-second timer also leads to moveOn, and mMovedOn ensures that only
 * the first call, from ready or from the timer, starts the next screen.
 */
package com.branevik.r94;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

public class ActivitySplash extends Activity implements ContentUnpacker.Progress
{
    private static final String TAG = "r94";
    /**
     * Milliseconds, so the timer fires after one minute.
     */
    private static final long TIMEOUT = 60000;

    private final Handler mUi = new Handler(Looper.getMainLooper());

    private TextView mNotice;

    /**
     * Read and set only on the main thread, inside moveOn.
     */
    private boolean mMovedOn = false;

    // Moves on even if unpacking never reports back.
    private final Runnable mTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            Log.e(TAG, "unpacking took too long, going on anyway");
            moveOn();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_splash);

        mNotice = findViewById(R.id.activity_splash_notice);
        mNotice.setText(R.string.splash_working);

        // Content goes to the external files directory when one is available, and to internal
        // storage otherwise.
        final ContentUnpacker unpacker = new ContentUnpacker(this, contentRoot());

        // Already unpacked: nothing to wait for.
        if (unpacker.done())
        {
            moveOn();
            return;
        }

        // The timer is armed only when unpacking is actually needed.
        mUi.postDelayed(mTimeout, TIMEOUT);

        // The copy runs on its own thread, so the screen stays live; its callbacks post back to
        // the main thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                unpacker.unpack(ActivitySplash.this);
            }
        }).start();
    }

    private File contentRoot()
    {
        File external = getExternalFilesDir(null);

        return external != null ? external : getFilesDir();
    }

    @Override
    public void step(String pack, final int done, final int total)
    {
        mUi.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Guards the division. done counts packs started, so with two packs the text shows
                // 0% and then 50%, never 100%.
                if (total > 0)
                    mNotice.setText(getString(R.string.splash_working) + "  " + done * 100 / total + "%");
            }
        });
    }

    @Override
    public void ready(File root)
    {
        mUi.post(new Runnable()
        {
            @Override
            public void run()
            {
                moveOn();
            }
        });
    }

    @Override
    public void failed(final String message)
    {
        // Does not move on: the failure text stays until the pending timer runs moveOn.
        Log.e(TAG, "unpacking failed: " + message);

        mUi.post(new Runnable()
        {
            @Override
            public void run()
            {
                mNotice.setText(getString(R.string.splash_failed) + "\n" + message);
            }
        });
    }

    private void moveOn()
    {
        if (mMovedOn)
            return;

        mMovedOn = true;

        // Cancels the timer so it cannot fire again after a normal finish.
        mUi.removeCallbacks(mTimeout);

        Class<?> destination = Session.signedIn(this) ? ActivityGames.class : ActivityStart.class;

        Intent intent = new Intent(this, destination);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy()
    {
        // Drops a still-pending timer so it cannot call moveOn on a destroyed activity.
        mUi.removeCallbacks(mTimeout);

        super.onDestroy();
    }
}
