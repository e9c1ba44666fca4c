package mibevan.webcapture.d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Sends the added params form-encoded off the main thread. Back on the main thread the response
 * code and body go to the ResponseHandler, and what it returns goes to the ResultListener. A
 * request that fails to connect reaches neither.
 */
public class HttpRequest {

    public enum Method { POST }

    private final String url;
    private final Method method;
    private final ResponseHandler responseHandler;
    private final ResultListener resultListener;
    private final StringBuilder params = new StringBuilder();

    public HttpRequest(Context context, String url, Method method, ResponseHandler responseHandler, ResultListener resultListener) {
        this.url = url;
        this.method = method;
        this.responseHandler = responseHandler;
        this.resultListener = resultListener;
    }

    public void addParam(String key, String value) {
        try {
            if (params.length() > 0) params.append('&');
            params.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (IOException ignored) {
            // UTF-8 is always supported
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void execute() {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method.name());
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(params.toString().getBytes("UTF-8"));
                    }
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String body = "";
                    if (in != null) {
                        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                            body = scanner.hasNext() ? scanner.next() : "";
                        }
                    }
                    connection.disconnect();
                    return new Object[]{code, body};
                } catch (IOException e) {
                    Log.e("HttpRequest", "Request to " + url + " failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object[] response) {
                if (response != null) {
                    resultListener.onResult(responseHandler.handleResponse((Integer) response[0], (String) response[1]));
                }
            }
        }.execute();
    }
}
