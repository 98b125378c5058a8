package com.meldalia.android.utils;

import android.content.Context;
import android.util.Log;

import com.meldalia.android.MainActivity;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the push server.
 */
public final class ServerUtilities {
	

    /**
     * Five attempts means at most four sleeps, since there is no sleep after the last failure.
     */
    private static final int MAX_ATTEMPTS = 5;
	/**
	 * Base delay. The first wait is 2000 ms plus 0 to 299 ms of jitter, and it doubles after each
	 * failure.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	
    private static MainActivity ref;
    
	public static void setMainActivityRef(MainActivity ref){
		ServerUtilities.ref=ref;
	}
    

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @param aid 
	 *            the account id sent to the server.
	 * @param token 
	 *            the token to be sent to server.
	 */
	public static void register(final String aid,final String token) {
		Log.i("PremTest GCM", "registering device (regId = " + token + ")");
        String serverUrl = "http://push.example/s1/services.php/api/pushStoreTokenAndroid";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("aid", aid);

        // The server might be down, so retry a few times with exponential backoff.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(300);
        // This blocks the calling thread for about 2 + 4 + 8 + 16 = 30 seconds in the worst case,
        // so it must run off the main thread. If every attempt fails, the method returns quietly
        // and the caller gets no signal.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("PremTest GCM", "Attempt #" + i + " to register");
            try {
            	
                post(serverUrl, params);
                return;
            } catch (IOException e) {
                // Retry on any error.
                Log.e("PremTest GCM", "Failed to register on attempt " + i + ":" + e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("PremTest GCM", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Log.d("PremTest GCM", "Thread interrupted: abort remaining retries!");
                    // Restore the interrupt flag so the caller can still see it after the early
                    // return.
                    Thread.currentThread().interrupt();
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) {
        Log.i("PremTest GCM", "unregistering device (regId = " + regId + ")");
        String serverUrl = "http://push.example/s1/services.php/api/pushStoreTokenAndroid/unregister";
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        try {
            post(serverUrl, params);
            // The registered flag is cleared only when the post succeeds. A failed post leaves it
            // as it was.
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
            // Failure is ignored.
        }
    }

    /**
     * Issue a POST request to the server.
     * 
     * @param endpoint
     *            POST address.
     * @param params
     *            request parameters.
     * 
     * @throws IOException
     *             propagated from POST.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // A bad URL is a programming error. This unchecked exception escapes register's
            // IOException catch, so it is never retried.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Keys and values go in as they are, so they must not contain '&' or '='.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            // '&' goes only between pairs, so there is no trailing separator. An empty map gives
            // an empty body.
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v("PremTest GCM", "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
        	Log.e("URL", "> " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The fixed length must equal the number of bytes written, so it comes from the
            // encoded bytes, not the string length.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an IOException and so
            // is retried by register.
            if (status != HttpURLConnection.HTTP_OK) {
              throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // Runs on success and on failure, including a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
