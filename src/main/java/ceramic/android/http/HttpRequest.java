/*
 * Runs one HTTP request per execute call on a new thread with HttpURLConnection, and passes the
 * outcome to the listener on that thread. The parameters are a JSON string parsed on that thread,
 * so a malformed one ends as status 0, the same as a network failure. A response of any status,
 * 4xx and 5xx included, counts as an answer and its body is read; only a thrown exception gives
 * status 0.
 */
package ceramic.android.http;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * One HTTP request from the game. paramsJson is an object with url, method (GET by default),
 * headers (names to values), content (the body) and timeout (seconds). The request runs on its own
 * thread, and the listener is called once: with the status, its message and the body, or with
 * status 0 and the error when no answer came.
 */
public class HttpRequest
{
    /**
     * Called on the request's own thread, not on the thread that called execute.
     */
    public interface Listener
    {
        void onComplete(int status, String statusMessage, String body);
    }

    private final String paramsJson;
    private final Listener listener;

    public HttpRequest(String paramsJson, Listener listener)
    {
        this.paramsJson = paramsJson;
        this.listener = listener;
    }

    public void execute()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                int status;
                String statusMessage;
                String body;
                try {
                    JSONObject params = new JSONObject(paramsJson);

                    connection = (HttpURLConnection) new URL(params.getString("url")).openConnection();
                    connection.setRequestMethod(params.optString("method", "GET"));
                    // Seconds to milliseconds, truncated: a timeout of 2.5 gives 2500 ms. Without
                    // a timeout the value is 0, which HttpURLConnection takes as no limit.
                    int timeoutMs = (int) (params.optDouble("timeout", 0) * 1000);
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);

                    JSONObject headers = params.optJSONObject("headers");
                    if (headers != null) {
                        Iterator<String> names = headers.keys();
                        while (names.hasNext()) {
                            String name = names.next();
                            connection.setRequestProperty(name, headers.getString(name));
                        }
                    }

                    // Only a request with content sends a body; setDoOutput must come before
                    // getOutputStream.
                    if (params.has("content")) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(params.getString("content").getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }

                    status = connection.getResponseCode();
                    statusMessage = connection.getResponseMessage();
                    // 4xx and 5xx answers carry their body in the error stream.
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    // getErrorStream can give null, for example when the error has no body; the
                    // body is then the empty string.
                    body = in != null ? read(in) : "";

                } catch (Exception e) {
                    status = 0;
                    // The exception's class name and message take the place of the status message,
                    // and a null body tells this case apart from an empty answer.
                    statusMessage = e.toString();
                    body = null;
                } finally {
                    if (connection != null) {
                        // Runs on success and on failure, so the connection is released before the
                        // listener is called.
                        connection.disconnect();
                    }
                }
                // Outside the try, so a throwing listener is not called a second time.
                listener.onComplete(status, statusMessage, body);
            }
        }).start();
    }

    /**
     * Reads the stream to its end in 8 KiB pieces, then closes it; the bytes are always decoded as
     * UTF-8, whatever charset the response declares.
     */
    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

} //HttpRequest
