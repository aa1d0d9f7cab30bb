package com.branevik.r94;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting on the main looper for work that other threads post, noting the
 * texts a view shows, and reading the engine stand-in's trace (R94_TRACE).
 */
final class Host
{
    private Host()
    {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;

        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();

            if (condition.getAsBoolean())
                return;

            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Every text that the view shows from now on, in order. */
    static List<String> texts(TextView view)
    {
        final List<String> shown = new ArrayList<>();

        view.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable text)
            {
                shown.add(text.toString());
            }
        });
        return shown;
    }

    /** Everything the engine was told so far, one call a line. */
    static List<String> trace() throws Exception
    {
        File file = new File(System.getenv("R94_TRACE"));

        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /** What the engine was told since trace() gave the first lines. */
    static List<String> traceSince(List<String> before) throws Exception
    {
        List<String> now = trace();

        return now.subList(before.size(), now.size());
    }
}
