package com.branevik.r94;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of games: one row per game, with its icon, its playing count and a Play button.
 */
public class GameRows extends ArrayAdapter<GameRows.Game> {

    private static final String TAG = "r94";

    /** One game as shown in a row. */
    public static class Game {
        public final long universeId;
        public final long placeId;
        public final String name;
        public final int playing;

        public Game(long universeId, long placeId, String name, int playing) {
            this.universeId = universeId;
            this.placeId = placeId;
            this.name = name;
            this.playing = playing;
        }
    }

    /** Icon edge in pixels. */
    private static final int ICON = 150;

    /** placeId => icon, kept for the whole run once fetched. */
    private static final Map<Long, Bitmap> CACHE = Collections.synchronizedMap(new HashMap<Long, Bitmap>());

    /**
     * Fetch threads may not touch views, so every icon update is posted back to the main thread
     * through this handler.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());
    private final OnPlay mOnPlay;

    /** What a row's Play button asks for. */
    public interface OnPlay {
        void play(Game game);
    }

    public GameRows(Context context, List<Game> games, OnPlay onPlay) {
        super(context, R.layout.row_game, games);
        mOnPlay = onPlay;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_game, parent, false);
        }

        // A null item leaves the row as it was inflated or recycled, with no text, icon or Play
        // listener set.
        final Game game = getItem(position);
        if (game == null) {
            return view;
        }

        TextView title = view.findViewById(R.id.row_game_title);
        TextView playing = view.findViewById(R.id.row_game_playing);
        ImageView icon = view.findViewById(R.id.row_game_icon);
        Button play = view.findViewById(R.id.row_game_play);

        title.setText(game.name);
        playing.setText(getContext().getString(R.string.players_playing, game.playing));

        // A recycled icon must never show up under the wrong row.
        icon.setTag(Long.valueOf(game.placeId));
        // Before the first fetch this is null, which blanks a recycled row's old picture rather
        // than leaving the previous game's icon showing.
        icon.setImageBitmap(CACHE.get(game.placeId));

        // A recycled row's Play button has to be wired to *this* row, not whichever one scrolled by last.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnPlay.play(game);
            }
        });

        // A failed fetch stores nothing, so the row fetches again each time it is bound.
        if (!CACHE.containsKey(game.placeId)) {
            fetchIcon(icon, game.placeId);
        }

        return view;
    }

    /**
     * Fetches one row's icon off the UI thread and repaints the row when it lands -- unless the
     * row has since been recycled for a different game, in which case this image is thrown away.
     */
    private void fetchIcon(final ImageView into, final long placeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap picture = load(placeId);
                if (picture == null) {
                    return;
                }
                // Several fetch threads can finish at once and write to the same map.
                synchronized (CACHE) {
                    CACHE.put(placeId, picture);
                }
                mUi.post(new Runnable() {
                    @Override
                    public void run() {
                        Object tag = into.getTag();
                        // getView sets the tag to the row's current placeId. A different value
                        // means the view now shows another game.
                        if (tag instanceof Long && ((Long) tag).longValue() == placeId) {
                            into.setImageBitmap(picture);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null on a non-200 reply, an undecodable body or any exception. Otherwise the icon is
     * always ICON x ICON (150 x 150), stretched whatever the source's aspect ratio.
     */
    private Bitmap load(long placeId) {
        HttpURLConnection link = null;
        try {
            URL where = new URL("https://assets.example/v1/asset?id=" + placeId + "&thumbnail=1");
            link = (HttpURLConnection) where.openConnection();
            // Connecting and each read give up after 10 seconds instead of holding the fetch
            // thread.
            link.setConnectTimeout(10000);
            link.setReadTimeout(10000);
            link.setRequestProperty("User-Agent", "Anchor/AndroidApp");

            if (link.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream body = link.getInputStream();
            BitmapFactory.Options how = new BitmapFactory.Options();
            // Two bytes per pixel instead of four, and no transparency.
            how.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap picture = BitmapFactory.decodeStream(body, null, how);
            body.close();

            if (picture == null) {
                return null;
            }
            return Bitmap.createScaledBitmap(picture, ICON, ICON, true);
        } catch (Exception e) {
            Log.w(TAG, "no icon for " + placeId);
            return null;
        } finally {
            if (link != null) {
                // Runs on early returns and exceptions too, so every opened connection is
                // released.
                link.disconnect();
            }
        }
    }
}
