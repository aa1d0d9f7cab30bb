/*
 * Tests the games list screen against the local HTTPS server in `site`. Rows must show the
 * catalog's titles, playing counts and Play buttons, and each row must load its icon. A row tap
 * and a Play tap must each open the game view with that row's place id, and the notice must report
 * an empty catalog or a refused session. `list()` opens the activity and idles the main looper
 * until the loading text is replaced. `rows()` then lays the ListView out so its row views exist.
 */
package com.branevik.r94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityGamesTest
{
    /**
     * `SiteServer.start` returns at once when a server already runs in this JVM, so calling it
     * before every test starts it only the first time.
     */
    @Before
    public void startTheSite() throws Exception
    {
        SiteServer.start();
    }

    /** Opens the games list and waits until its notice says more than that it is loading. */
    private static ActivityGames list() throws Exception
    {
        final ActivityGames games = Robolectric.setupActivity(ActivityGames.class);
        final TextView notice = games.findViewById(R.id.activity_games_notice);
        // The catalog arrives from another thread and is posted to the main looper, so `waitFor`
        // keeps idling the looper until the notice no longer reads as loading, and fails after ten
        // seconds.
        Host.waitFor("the catalog", () -> !notice.getText().toString().equals(games.getString(R.string.games_loading)));
        return games;
    }

    /** The list's rows as the ListView lays them out. */
    private static ListView rows(ActivityGames games)
    {
        ListView list = games.findViewById(R.id.activity_games_list);
        // A ListView that was never measured and laid out has no child views, so `getChildAt`
        // would give null; a fixed 480 by 800 box gives it room for its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInTheSiteSessionListsThePlayableGames() throws Exception
    {
        // Signing in first stores a cookie the server issued, so the catalog request carries it
        // and is not refused with 401.
        assertTrue(ActivityLoginTest.signIn("player", "opensesame").isFinishing());
        ActivityGames games = list();

        // After a successful load the notice is empty, not a message.
        assertEquals("", ((TextView) games.findViewById(R.id.activity_games_notice)).getText().toString());
        ListView list = rows(games);
        // Exactly two rows are expected, in catalog order, the first with 42 playing and the
        // second with 3.
        assertEquals(2, list.getChildCount());
        assertEquals("Harbour Run", text(list.getChildAt(0), R.id.row_game_title));
        assertEquals("42 playing", text(list.getChildAt(0), R.id.row_game_playing));
        assertEquals(games.getString(R.string.play), text(list.getChildAt(0), R.id.row_game_play));
        assertEquals("Sky Garden", text(list.getChildAt(1), R.id.row_game_title));
        assertEquals("3 playing", text(list.getChildAt(1), R.id.row_game_playing));
    }

    @Test
    public void eachRowGetsItsIcon() throws Exception
    {
        // No sign-in here: the server's catalog handler refuses only a cookie it never issued and
        // sends the list when no cookie comes.
        final ListView list = rows(list());

        for (int index = 0; index < 2; index++)
        {
            final ImageView icon = list.getChildAt(index).findViewById(R.id.row_game_icon);
            // Each icon is set some time after its row appears, so the loop waits per row until
            // the ImageView holds a BitmapDrawable with a bitmap.
            Host.waitFor("an icon", () -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
            Bitmap picture = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            assertEquals(150, picture.getWidth());
            assertEquals(150, picture.getHeight());
        }
    }

    @Test
    public void aRowAndItsPlayButtonOpenThatGame() throws Exception
    {
        ActivityGames games = list();
        ListView list = rows(games);

        // A row tap and the Play button are separate paths; each must start ActivityGlView with
        // its own row's `placeId`, here 2046 for the second row and 1818 for the first.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // `getNextStartedActivity` takes the intent off the queue, so the later lookup sees only
        // the Play button's intent.
        Intent opened = shadowOf(games).getNextStartedActivity();
        assertEquals(ActivityGlView.class.getName(), opened.getComponent().getClassName());
        assertEquals(2046L, opened.getLongExtra("placeId", 0));

        list.getChildAt(0).findViewById(R.id.row_game_play).performClick();
        assertEquals(1818L, shadowOf(games).getNextStartedActivity().getLongExtra("placeId", 0));
    }

    @Test
    public void anEmptyCatalogAndAFailureSaySo() throws Exception
    {
        File empty = File.createTempFile("catalog", ".json");
        // A catalog whose games array is empty must make the notice say there are no games.
        Files.write(empty.toPath(), "{\"games\": []}".getBytes("UTF-8"));
        SiteServer.useCatalog(empty);

        try
        {
            ActivityGames games = list();
            assertEquals(games.getString(R.string.games_none), ((TextView) games.findViewById(R.id.activity_games_notice)).getText().toString());
        }
        finally
        {
            // The catalog choice is static server state that outlives this test, so it is put back
            // even when the assertion fails.
            SiteServer.useCatalog(new File(System.getProperty("site.data"), "catalog.json"));
        }

        // A cookie the server never issued makes its catalog handler answer 401; the notice must
        // show the failure text with the status on a second line.
        Session.remember(RuntimeEnvironment.getApplication(), Session.COOKIE + "=never-issued", "player");
        ActivityGames games = list();
        assertEquals(games.getString(R.string.games_failed) + "\nthe site answered 401", ((TextView) games.findViewById(R.id.activity_games_notice)).getText().toString());
    }
}
