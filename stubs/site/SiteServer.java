package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in for the game's site and assets host, which are not part of this source: HTTPS on
 * 127.0.0.1:443, where the JVM's hosts file (-Djdk.net.hosts.file) sends site.example and
 * assets.example. Its certificate is made by the build (-Dsite.keystore, -Dsite.password) and its
 * accounts and catalog are the files in -Dsite.data.
 * <ul>
 * <li>POST /api/login: JSON {username, password}; right: 200 and a new .R94SECURITY cookie; wrong: 403
 * and {"message": ...}.</li>
 * <li>GET /v1/catalog/games: the catalog file; 401 for a .R94SECURITY cookie that it never issued.</li>
 * <li>GET /v1/asset?id=N&amp;thumbnail=1: a PNG of one plain colour for a place in the catalog; 404
 * otherwise.</li>
 * <li>GET /register: a page that says where to register.</li>
 * </ul>
 */
public class SiteServer
{
    private static final String COOKIE = ".R94SECURITY";

    /** The running server, kept where every class loader of the JVM finds it. */
    private static final String RUNNING = "site.server";

    private static final Set<String> sIssued = Collections.synchronizedSet(new HashSet<String>());

    private static final SecureRandom sRandom = new SecureRandom();

    private static File sData = new File(System.getProperty("site.data", "stubs/site"));

    private static File sCatalog = new File(sData, "catalog.json");

    /** Starts the server once per JVM; later calls find it running. */
    public static synchronized void start() throws Exception
    {
        if (System.getProperties().get(RUNNING) != null)
            return;

        char[] password = System.getProperty("site.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");

        try (InputStream stream = new FileInputStream(System.getProperty("site.keystore")))
        {
            keys.load(stream, password);
        }

        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/login", SiteServer::login);
        server.createContext("/v1/catalog/games", SiteServer::catalog);
        server.createContext("/v1/asset", SiteServer::asset);
        server.createContext("/register", exchange -> answer(exchange, 200, "text/html", "<p>Choose a username and a password to register.</p>".getBytes(StandardCharsets.UTF_8)));
        server.start();

        System.getProperties().put(RUNNING, server);
    }

    /** Stops the server, so that the site cannot be reached until the next start(). */
    public static synchronized void stop()
    {
        Object server = System.getProperties().remove(RUNNING);

        if (server != null)
            ((HttpsServer) server).stop(0);
    }

    /** Serves another catalog file from now on. */
    public static void useCatalog(File catalog)
    {
        sCatalog = catalog;
    }

    private static void login(HttpExchange exchange) throws IOException
    {
        JSONObject account;

        try
        {
            account = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            json(exchange, 400, "The request was not understood.");
            return;
        }

        Properties accounts = new Properties();

        try (InputStream stream = new FileInputStream(new File(sData, "accounts.properties")))
        {
            accounts.load(stream);
        }

        String username = account.optString("username");
        String password = accounts.getProperty(username);

        if (password == null || !password.equals(account.optString("password")))
        {
            json(exchange, 403, "That username and password do not match an account.");
            return;
        }

        byte[] bytes = new byte[16];
        sRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();

        for (byte b : bytes)
            token.append(String.format("%02x", b));

        sIssued.add(token.toString());
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        answer(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void catalog(HttpExchange exchange) throws IOException
    {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");

        if (cookies != null)
        {
            for (String cookie : cookies.split(";"))
            {
                String[] pair = cookie.trim().split("=", 2);

                if (pair[0].equals(COOKIE) && (pair.length < 2 || !sIssued.contains(pair[1])))
                {
                    json(exchange, 401, "The session is not known.");
                    return;
                }
            }
        }

        answer(exchange, 200, "application/json", Files.readAllBytes(sCatalog.toPath()));
    }

    private static void asset(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getQuery();
        long placeId = -1;

        for (String part : query == null ? new String[0] : query.split("&"))
        {
            if (part.startsWith("id="))
            {
                try
                {
                    placeId = Long.parseLong(part.substring(3));
                }
                catch (NumberFormatException e)
                {
                    placeId = -1;
                }
            }
        }

        if (placeId > 0 && places().contains(placeId))
        {
            BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            int colour = java.awt.Color.HSBtoRGB((placeId % 360) / 360f, 0.7f, 0.9f);

            for (int y = 0; y < picture.getHeight(); y++)
                for (int x = 0; x < picture.getWidth(); x++)
                    picture.setRGB(x, y, colour);

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            answer(exchange, 200, "image/png", png.toByteArray());
            return;
        }

        json(exchange, 404, "No such asset.");
    }

    /** An answer whose JSON body carries only a message, which has no quotes of its own. */
    /** The rootPlaceIds of the catalog. */
    private static Set<Long> places() throws IOException
    {
        Set<Long> places = new HashSet<Long>();

        try
        {
            JSONArray games = new JSONObject(new String(Files.readAllBytes(sCatalog.toPath()), StandardCharsets.UTF_8)).getJSONArray("games");

            for (int index = 0; index < games.length(); index++)
                places.add(games.getJSONObject(index).optLong("rootPlaceId"));
        }
        catch (JSONException e)
        {
            throw new IOException("the catalog file is not JSON", e);
        }

        return places;
    }

    private static void json(HttpExchange exchange, int status, String message) throws IOException
    {
        answer(exchange, status, "application/json", ("{\"message\": \"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);

        try (OutputStream stream = exchange.getResponseBody())
        {
            stream.write(body);
        }
    }
}
