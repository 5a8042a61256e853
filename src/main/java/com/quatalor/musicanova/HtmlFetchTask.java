/*
 * Turns a stream url into its server's /7.html address, downloads that page and builds a
 * ShoutcastInfo from its UTF-8 text. doInBackground records the url and, on failure, the code;
 * onPostExecute then reports either the info or that url and code to the listener.
 */
package com.quatalor.musicanova;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page /7.html of a stream's SHOUTcast server and parses it. Fails with
 * FAILED_HTTP when the server answers with an error, FAILED_CONNECTION when it can't be reached
 * and FAILED_PARSE when the page is not a status page.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo>
{
    public interface ResultListener
    {
        void onResult(ShoutcastInfo info);

        /** The stream's url and the failure code. */
        void onError(String url, int code);
    }

    public static final int FAILED_HTTP = -1;
    public static final int FAILED_CONNECTION = -2;
    public static final int FAILED_PARSE = -3;

    private final ResultListener listener;
    private String url;
    private int code;

    public HtmlFetchTask(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        url = urls[0];
        Uri stream = Uri.parse(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // SHOUTcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = FAILED_HTTP;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                    page.write(buffer, 0, n);
            }
            return new ShoutcastInfo(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            code = FAILED_CONNECTION;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while building the address or the ShoutcastInfo
            // is reported as FAILED_PARSE.
            code = FAILED_PARSE;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Reached only after a caught failure, so code is already set.
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info != null)
            listener.onResult(info);
        else
            listener.onError(url, code);
    }
}
