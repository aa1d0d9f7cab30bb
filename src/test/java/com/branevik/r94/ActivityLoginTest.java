/*
 * Tests the login form against the local server. `signIn()` fills the fields, taps Log in and
 * idles the main looper until the activity finishes or shows its error view. `error()` also checks
 * that a failed attempt hands the form back, with the spinner hidden and the button enabled. Right
 * credentials must store the username and issued cookie and open the games list; blank fields, a
 * wrong password, an unreachable server and Cancel each get their own outcome.
 */
package com.branevik.r94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest
{
    @Before
    public void startTheSite() throws Exception
    {
        // Starts the server once per JVM; later calls find it running.
        SiteServer.start();
    }

    /** Fills in the form and taps Log in; returns once the form has finished or shows a message. */
    static ActivityLogin signIn(String username, String password) throws Exception
    {
        final ActivityLogin login = Robolectric.setupActivity(ActivityLogin.class);
        ((EditText) login.findViewById(R.id.activity_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_btn_login).performClick();
        // The request runs off the main thread, so this waits until either outcome shows, and
        // fails after ten seconds.
        Host.waitFor("the answer", () -> login.isFinishing() || login.findViewById(R.id.activity_login_error).getVisibility() == View.VISIBLE);
        return login;
    }

    static String error(ActivityLogin login)
    {
        assertEquals(View.GONE, login.findViewById(R.id.activity_login_spinner).getVisibility());
        assertTrue(login.findViewById(R.id.activity_login_btn_login).isEnabled());

        return ((TextView) login.findViewById(R.id.activity_login_error)).getText().toString();
    }

    @Test
    public void rightCredentialsStoreTheSessionAndOpenTheGames() throws Exception
    {
        // Spaces around the username must be trimmed, since the stored username is plain `player`.
        ActivityLogin login = signIn("  player ", "opensesame");

        assertTrue(login.isFinishing());
        assertEquals(ActivityGames.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("player", Session.username(login));
        // The server makes its token from 16 random bytes as two hex digits each, so a stored
        // cookie is the name and 32 hex digits.
        assertTrue(Session.cookie(login), Session.cookie(login).matches("\\.R94SECURITY=[0-9a-f]{32}"));
    }

    @Test
    public void emptyFieldsWrongPasswordsAndCancelEachSayTheirOwn() throws Exception
    {
        // A username of only a space counts as empty and is caught before any request.
        ActivityLogin login = signIn(" ", "opensesame");
        assertEquals(login.getString(R.string.login_no_username), error(login));

        assertEquals(login.getString(R.string.login_no_password), error(signIn("player", "")));
        // The password's trailing space is kept, so the server answers 403, and its message is
        // shown as sent.
        assertEquals("That username and password do not match an account.", error(signIn("player", "opensesame ")));
        // None of the failed attempts may leave a session behind.
        assertFalse(Session.signedIn(login));

        login.findViewById(R.id.activity_login_btn_cancel).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void anUnreachableSiteIsSaidSo() throws Exception
    {
        // With the server stopped the connection fails, which must give the unreachable-site
        // message rather than a server message.
        SiteServer.stop();

        try
        {
            ActivityLogin login = signIn("player", "opensesame");
            assertEquals(login.getString(R.string.login_no_reach), error(login));
        }
        finally
        {
            // The server is shared by the JVM, so it is started again even when the assertion
            // fails.
            SiteServer.start();
        }
    }
}
