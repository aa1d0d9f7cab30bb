/*
 * Start screen with three buttons: games opens the games list, login opens the sign-in form, and
 * any other click opens the site's register page in a browser. It also shows the app name with the
 * build's version name.
 */
package com.branevik.r94;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityStart extends Activity implements View.OnClickListener
{
    /**
     * Base address for the site. ActivityLogin builds its login address from it as well.
     */
    public static final String WEB = "https://site.example";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        findViewById(R.id.activity_start_login).setOnClickListener(this);
        findViewById(R.id.activity_start_signup).setOnClickListener(this);
        findViewById(R.id.activity_start_games).setOnClickListener(this);

        TextView version = findViewById(R.id.activity_start_version);
        version.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }

    @Override
    public void onClick(View view)
    {
        // Any id not matched below falls through to sign-up, so a new button wired to this
        // listener needs its own branch.
        int id = view.getId();

        if (id == R.id.activity_start_games)
        {
            startActivity(new Intent(this, ActivityGames.class));
            return;
        }

        if (id == R.id.activity_start_login)
        {
            startActivity(new Intent(this, ActivityLogin.class));
            return;
        }

        // Sign-up happens on the site's register page.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "/register")));
    }
}
