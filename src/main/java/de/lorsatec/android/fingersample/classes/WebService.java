package de.lorsatec.android.fingersample.classes;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends a command to the backend at Global.serverUrl. */
public class WebService {

    /** Posts the JSON and returns the answer, or null when none comes. */
    public static JSONObject POST(final JSONObject request) {
        // An array, so the thread can hand back its result; join makes the write visible here.
        final JSONObject[] answer = new JSONObject[1];
        // Android refuses the network on the main thread, where the activities call this: wait for another.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Global.serverUrl).openConnection();
                    // The caller blocks on join, so it can wait 10 s to connect plus up to 30 s
                    // for each read.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    StringBuilder body = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        // readLine drops the line breaks, which JSON does not need.
                        for (String line; (line = in.readLine()) != null; ) {
                            body.append(line);
                        }
                    }
                    // A connection failure, an HTTP error status (getInputStream throws) or text
                    // that is not JSON all end as null.
                    answer[0] = new JSONObject(body.toString());
                } catch (Exception e) {
                    // no answer: null
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Keeps the interrupt; the answer may then still be null while the thread runs on.
            Thread.currentThread().interrupt();
        }
        return answer[0];
    }
}
