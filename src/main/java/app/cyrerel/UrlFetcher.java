/*
 * Fetches a URL with a plain GET request and returns roughly the first kilobyte of the body,
 * decoded as UTF-8, wrapped in a FetchResult. A status code of 400 or above, or any IOException,
 * yields FetchResult.empty() instead of a body.
 */
package app.cyrerel;

import app.cyrerel.fetch.FetchResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

final class UrlFetcher {
    static FetchResult<String> fetch(String urlString) {
        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Caching is off. The connect timeout is 15 seconds and the read timeout is 10
            // seconds, both given in milliseconds.
            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Covers both client and server errors, for example 404 and 500. Any code below 400
            // goes on to read the body.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return FetchResult.empty();
            }
            inputStream = connection.getInputStream();
            return FetchResult.of(UrlFetcher.readStream(inputStream));
        }
        catch (IOException ioException) {
            return FetchResult.empty();
        }
        finally {
            // The stream is closed whenever it was opened. A failure to close is ignored so it
            // can't replace the result already being returned.
            if (inputStream != null) {
                try { inputStream.close(); }
                catch (IOException ignored) {}
            }
        }
    }

    // Reads at most about 1024 characters of the response.
    private static String readStream(InputStream stream) throws IOException {
        int numChars;
        // The buffer is 256 characters, so reaching the 1024 total takes at least four reads.
        char[] buffer = new char[256];
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(stream, "UTF-8");
        int totalChars = 0;
        do {
            // The loop stops at end of stream, where read returns -1. The 1024 check runs only
            // after each append, so the text can pass it by up to 255 characters: three full reads
            // plus one of 255 give 1023, and one more read of 256 ends the loop at 1279.
            if ((numChars = reader.read(buffer, 0, buffer.length)) <= 0) break;
            builder.append(buffer, 0, numChars);
            totalChars += numChars;
        } while (totalChars < 1024);
        return builder.toString();
    }

}
