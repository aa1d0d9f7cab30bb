/*
 * Checks the start screen: its version line, and that the games, login and register buttons each
 * start the right screen, the last through a view intent for the site's register page.
 */
package com.branevik.r94;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest
{
    @Test
    public void showsTheVersionAndOpensGamesLoginAndTheRegisterPage()
    {
        ActivityStart start = Robolectric.setupActivity(ActivityStart.class);

        TextView version = start.findViewById(R.id.activity_start_version);
        // The version line is the app name followed by 2.0.7.
        assertEquals(start.getString(R.string.app_name) + " 2.0.7", version.getText().toString());

        start.findViewById(R.id.activity_start_games).performClick();
        assertEquals(ActivityGames.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        start.findViewById(R.id.activity_start_login).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        start.findViewById(R.id.activity_start_signup).performClick();
        // Register opens a browser with ACTION_VIEW on the site's page rather than an activity of
        // the app.
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://site.example/register", browser.getDataString());
    }
}
