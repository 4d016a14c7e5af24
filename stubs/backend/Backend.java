package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.lorsatec.android.fingersample.classes.Global;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Stand-in for the app's backend, a server of the maker's that can't be had: a small HTTP server of the
 * JDK's own at Global.serverUrl that takes the app's five JSON commands, keeps its users in memory, makes
 * and checks the SMS codes, and answers with tokens signed (HS256) with Global.jwtKey. It prints the SMS
 * that it would send. Start it by hand with:
 * mvn -q test-compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=test
 */
public class Backend implements HttpHandler {

    /** Seconds before the app may ask for a new code. */
    public static final int OTP_RETRY = 60;

    public final Map<String, JSONObject> users = new HashMap<>();
    public final Set<String> approvedRequests = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public Backend() throws IOException {
        URL url = new URL(Global.serverUrl);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new Backend();
        System.out.println("Backend stand-in at " + Global.serverUrl);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
            body = answer(new JSONObject(in.hasNext() ? in.next() : "")).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        String username = request.optString("username");
        JSONObject user = users.get(username);
        Map<String, Object> claims = new HashMap<>();
        switch (request.optString("command")) {
            case "register":
                if (user != null) {
                    return refuse("This e-mail is registered already");
                }
                user = new JSONObject(request.toString()).put("user_id", String.valueOf(users.size() + 1));
                users.put(username, user);
                return new JSONObject().put("success", true);
            case "login":
                if (user == null || !user.getString("password").equals(request.optString("password"))) {
                    return refuse("Wrong e-mail or password");
                }
                break;
            case "send-otp":
                if (user == null) {
                    return refuse("Unknown user");
                }
                String otp = String.format("%06d", random.nextInt(1000000));
                user.put("otp", otp);
                System.out.println("SMS to +" + user.getString("mobile") + ": Trixie : " + otp);
                claims.put("otp_retry", OTP_RETRY);
                return token(claims);
            case "verify-otp":
                if (user == null || !request.optString("otp").equals(user.optString("otp", null))) {
                    return refuse("Wrong code");
                }
                user.remove("otp");
                claims.put("user_password", user.getString("password"));
                break;
            case "check-auth":
                for (JSONObject known : users.values()) {
                    if (known.getString("user_id").equals(request.optString("user_id"))
                            && known.getString("android_id").equals(request.optString("android_id"))
                            && !request.optString("request_id").isEmpty()) {
                        approvedRequests.add(request.getString("request_id"));
                        return new JSONObject().put("success", true);
                    }
                }
                return refuse("This device cannot approve this request");
            default:
                return refuse("Unknown command");
        }
        claims.put("user_id", user.getString("user_id"));
        claims.put("username", username);
        return token(claims);
    }

    private static JSONObject token(Map<String, Object> claims) throws JSONException {
        String token = Jwts.builder().setClaims(claims)
                .signWith(SignatureAlgorithm.HS256, Global.jwtKey.getBytes()).compact();
        return new JSONObject().put("success", true).put("token", token);
    }

    private static JSONObject refuse(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }
}
