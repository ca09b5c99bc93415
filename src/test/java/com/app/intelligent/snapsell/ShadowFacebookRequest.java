package com.app.intelligent.snapsell;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The host's HttpURLConnection is the JDK's, not the phone's: the Facebook SDK puts every request
 * in chunked streaming mode, which the phone ignores for a GET but the JDK turns into a refused
 * write. This opens the SDK's connections as it does, without that mode.
 */
@Implements(Request.class)
public class ShadowFacebookRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // The connection is opened without chunked streaming mode. Only the two headers the SDK
        // sets are copied.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getUserAgent is not public, so it is reached by reflection.
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
