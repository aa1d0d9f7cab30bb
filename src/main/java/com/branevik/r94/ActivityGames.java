/*
 * Lists games from the site's catalog and opens the game screen for the one the user picks.
 * onCreate shows a loading notice and calls fetch, which reads the catalog on a background thread
 * through read, turns the JSON into rows in show, and hands the rows to the main thread through
 * mUi. Any error on that path goes to fail instead. A row's play callback and a list item click
 * both lead to join, which starts ActivityGlView with the chosen root place id.
 */
package com.branevik.r94;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGames extends Activity implements AdapterView.OnItemClickListener
{
    private static final String TAG = "r94";
    private static final String LIST = "https://site.example/v1/catalog/games";
    private static final int TIMEOUT = 15000;

    /**
     * Bound to the main looper so the worker thread can hand view updates back, since views may
     * only be touched on the main thread.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());

    private ListView mList;

    private TextView mNotice;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);

        mList = findViewById(R.id.activity_games_list);
        mNotice = findViewById(R.id.activity_games_notice);

        mList.setOnItemClickListener(this);

        // This notice stays on screen until show or fail replaces it.
        mNotice.setText(R.string.games_loading);

        fetch();
    }

    /**
     * The request runs on its own thread because the main thread may not do network I/O. Any
     * failure ends in fail() with the exception's message, or the exception itself when it has no
     * message. That includes a non-200 status and unparsable JSON.
     */
    private void fetch()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    show(read(LIST));
                }
                catch (Exception e)
                {
                    Log.e(TAG, "games list failed", e);
                    fail(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }).start();
    }

    /**
     * Opens a GET with a 15 second connect timeout and a 15 second read timeout, and returns the
     * body only for status 200; any other status throws, so fetch's catch reports it.
     */
    private String read(String address) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("User-Agent", "Anchor/AndroidApp");

        // Signed-in users send their session cookie along. Session keeps it whole, name included,
        // as the site set it.
        String cookie = Session.cookie(this);
        if (cookie != null && !cookie.isEmpty())
            connection.setRequestProperty("Cookie", cookie);

        try
        {
            int status = connection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK)
                throw new Exception("the site answered " + status);

            // Lines are joined without their line breaks, which the JSON parse in show does not
            // need.
            BufferedReader stream = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;

            while ((line = stream.readLine()) != null)
                body.append(line);

            stream.close();

            return body.toString();
        }
        finally
        {
            // Runs on both the returning and the throwing path, so the connection is released even
            // when the status check fails.
            connection.disconnect();
        }
    }

    private void show(String body) throws Exception
    {
        // Expects an object whose "games" key holds an array; a missing key or a body that is not
        // an object throws, and fetch shows the failure.
        JSONArray games = new JSONObject(body).getJSONArray("games");
        final List<GameRows.Game> found = new ArrayList<>();

        for (int index = 0; index < games.length(); index++)
        {
            JSONObject game = games.getJSONObject(index);
            // Entries without a positive rootPlaceId are skipped because join has nothing to
            // launch for them; a missing key gives 0 and a value such as -5 also drops the row.
            long placeId = game.optLong("rootPlaceId", 0L);

            if (placeId <= 0L)
                continue;

            // Missing fields fall back to defaults: universeId 0, name "a place", playing 0.
            found.add(new GameRows.Game(game.optLong("universeId", 0L), placeId, game.optString("name", "a place"), game.optInt("playing", 0)));
        }

        // The list is built off the main thread and only the adapter swap is posted; found is not
        // changed after this point.
        mUi.post(new Runnable()
        {
            @Override
            public void run()
            {
                mList.setAdapter(new GameRows(ActivityGames.this, found, new GameRows.OnPlay()
                {
                    @Override
                    public void play(GameRows.Game game)
                    {
                        join(game.placeId);
                    }
                }));

                // An empty list shows the games_none text; otherwise the loading notice is
                // cleared.
                mNotice.setText(found.isEmpty() ? getString(R.string.games_none) : "");
            }
        });
    }

    private void join(long placeId)
    {
        Intent intent = new Intent(this, ActivityGlView.class);
        intent.putExtra("placeId", placeId);
        // The place id travels as the "placeId" extra, and the screen change runs without a
        // transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void fail(final String message)
    {
        mUi.post(new Runnable()
        {
            @Override
            public void run()
            {
                mNotice.setText(getString(R.string.games_failed) + "\n" + message);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Items come from the GameRows adapter; a null item is ignored.
        GameRows.Game game = (GameRows.Game) mList.getItemAtPosition(position);

        if (game != null)
            join(game.placeId);
    }
}
