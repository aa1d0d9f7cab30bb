/*
 * Signs a user in against the site and, on success, moves on to the game list. A tap on login
 * checks the fields on the main thread, locks the form, and sends a JSON POST from a worker
 * thread. The result comes back through mUi either as a switch to ActivityGames or as an error
 * shown by complain, which also unlocks the form. The session cookie is picked out of the response
 * headers by securityCookie and stored with the username through Session.remember.
 */
package com.branevik.r94;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityLogin extends Activity implements View.OnClickListener
{
    private static final String TAG = "r94";
    private static final int TIMEOUT = 20000;

    /**
     * complain and the success path are reached from the worker thread, so their view updates are
     * posted through this handler.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());

    private EditText mUsername;
    private EditText mPassword;

    private Button mLogin;
    private Button mCancel;

    private ProgressBar mSpinner;

    private TextView mError;

    // One request at a time.  A second tap while the first is out has
    // nothing to add to it.
    private boolean mBusy = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsername = findViewById(R.id.activity_login_username);
        mPassword = findViewById(R.id.activity_login_password);

        mLogin = findViewById(R.id.activity_login_btn_login);
        mCancel = findViewById(R.id.activity_login_btn_cancel);

        mSpinner = findViewById(R.id.activity_login_spinner);
        mError = findViewById(R.id.activity_login_error);

        mLogin.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Cancel finishes at once, even while a request is out; any other clicked view is taken as
        // the login button.
        if (view.getId() == R.id.activity_login_btn_cancel)
        {
            finish();
            return;
        }

        // mBusy is set by lock(true) before the worker starts and cleared only by complain, so
        // after a success it stays set until the activity finishes.
        if (mBusy == false)
            attempt();
    }

    private void hideKeyboard()
    {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Without a focused view there is no window token to hide the keyboard from.
        if (keyboard != null && getCurrentFocus() != null)
            keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Disables both fields and the login button while busy; cancel stays enabled so the user can
     * still leave.
     */
    private void lock(boolean busy)
    {
        mBusy = busy;

        mUsername.setEnabled(busy == false);
        mPassword.setEnabled(busy == false);
        mLogin.setEnabled(busy == false);

        mSpinner.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Works from either thread because the work is posted; it always unlocks the form before
     * showing the message.
     */
    private void complain(final String message)
    {
        mUi.post(new Runnable()
        {
            @Override
            public void run()
            {
                lock(false);
                mError.setText(message);
                mError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void attempt()
    {
        mError.setVisibility(View.GONE);
        hideKeyboard();

        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        final String username = mUsername.getText().toString().trim();
        final String password = mPassword.getText().toString();

        // These checks run before locking; complain unlocks anyway, which leaves the form as it
        // was.
        if (username.isEmpty())
        {
            complain(getString(R.string.login_no_username));
            mUsername.requestFocus();
            return;
        }

        if (password.isEmpty())
        {
            complain(getString(R.string.login_no_password));
            mPassword.requestFocus();
            return;
        }

        lock(true);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    send(username, password);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "login failed", e);
                    // Any exception, including a timeout or a JSON error, shows the generic
                    // login_no_reach text instead of its detail.
                    complain(getString(R.string.login_no_reach));
                }
            }
        }).start();
    }

    private void send(String username, String password) throws Exception
    {
        URL destination = new URL(ActivityStart.WEB + "/api/login");

        HttpURLConnection connection = (HttpURLConnection) destination.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Needed so that getOutputStream allows writing a request body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "Anchor/AndroidApp");

        JSONObject account = new JSONObject();
        account.put("username", username);
        account.put("password", password);

        OutputStream stream = connection.getOutputStream();
        stream.write(account.toString().getBytes("UTF-8"));
        stream.close();

        int status = connection.getResponseCode();
        // From 400 upward the body is on the error stream, where getInputStream would throw
        // instead.
        String body = read(connection, status >= 400);

        // Headers are read before disconnect releases the connection.
        String cookie = securityCookie(connection.getHeaderFields());

        connection.disconnect();

        // Both a 200 and the session cookie are needed; a 200 without the cookie falls through to
        // the error message.
        if (status == HttpURLConnection.HTTP_OK && cookie != null)
        {
            Session.remember(this, cookie, username);

            mUi.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startActivity(new Intent(ActivityLogin.this, ActivityGames.class));
                    finish();
                }
            });
            return;
        }

        // Prefer the site's own message when its answer carries one.
        String message = getString(R.string.login_wrong);

        try
        {
            // A body that is not JSON, or that lacks "message", keeps the login_wrong text; for
            // example {"message":"Locked"} shows "Locked".
            message = new JSONObject(body).optString("message", message);
        }
        catch (Exception ignored)
        {
        }

        complain(message);
    }

    /**
     * Joins lines without their breaks; callers only parse the text or show it.
     */
    private String read(HttpURLConnection connection, boolean error) throws Exception
    {
        BufferedReader stream = new BufferedReader(new InputStreamReader(error ? connection.getErrorStream() : connection.getInputStream(), "UTF-8"));
        StringBuilder body = new StringBuilder();
        String line;

        while ((line = stream.readLine()) != null)
            body.append(line);

        stream.close();

        return body.toString();
    }

    // The whole cookie, name included, up to its first attribute.
    static String securityCookie(Map<String, List<String>> headers)
    {
        if (headers == null)
            return null;

        // Header names are compared ignoring case; the null key that HttpURLConnection uses for
        // the status line is skipped.
        for (Map.Entry<String, List<String>> entry : headers.entrySet())
        {
            if (entry.getKey() == null || entry.getKey().equalsIgnoreCase("Set-Cookie") == false)
                continue;

            for (String value : entry.getValue())
            {
                // Returns the first matching value; if Session.COOKIE were "s", then "s=abc;
                // Path=/; HttpOnly" gives "s=abc", and a value with no attribute comes back whole.
                if (value != null && value.startsWith(Session.COOKIE + "="))
                {
                    int end = value.indexOf(';');
                    return end > 0 ? value.substring(0, end) : value;
                }
            }
        }

        return null;
    }

    /**
     * Form-encodes with UTF-8, so "a b&c" becomes "a+b%26c"; if encoding throws, the value is
     * returned unchanged.
     */
    static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (Exception e)
        {
            return value;
        }
    }
}
