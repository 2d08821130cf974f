/*
 * Fetches a URL with a synchronous GET and returns its decoded body together with an expiry taken
 * from Cache-Control, or null when the status is not 200. fetch escapes square brackets, allows
 * network use on the calling thread, adds fixed headers and sends the request through the lazily
 * created shared client. The body is decoded using the BOM or the media type charset, and the
 * response body is closed in a finally block on every path.
 */
package epg.tva;

import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import app.channel2.AppLogger;
import app.epg.UserAgentBuilder;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import okio.BufferedSource;

public class PullClient {

	public AppLogger logger;

	public PullClient(AppLogger logger) {
		this.logger = logger;
	}

	public ApiResponse fetch(String url) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		// Square brackets become percent escapes before parsing, so "a[1]" is sent as "a%5B1%5D".
		URL tvaUrl = new URL(url.replace("[", "%5B").replace("]", "%5D"));
		ApiResponse apiResponse = null;

		// Permits everything for the calling thread, so the blocking call below is not flagged,
		// and the policy stays changed after the method returns.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		Response response = null;

		Request.Builder request = new Request.Builder();
		request.method("GET", null);
		request.url(HttpUrl.get(tvaUrl.toString()));
		request.addHeader("FingerPrint", Build.FINGERPRINT);
		request.addHeader("Accept", "application/vnd.fvc.v1+xml");
		request.addHeader("User-Agent", new UserAgentBuilder(logger).build());

		// Shared client, created on first use
		OkHttpClient client;
		// The lock makes concurrent first calls create only one client, and if createClient
		// throws, sharedClient stays null so the next call tries again.
		synchronized (HttpClientFactory.class) {
			if (HttpClientFactory.sharedClient == null) {
				HttpClientFactory.sharedClient = HttpClientFactory.createClient(logger);
			}
			client = HttpClientFactory.sharedClient;
		}
		Call call = client.newCall(request.build());

		try {
			// Blocks until the response arrives and throws IOException if the request fails.
			response = call.execute();
			String body = "";
			// Only 200 is accepted; any other code, including 204 or 304, is logged and returns
			// null, with the finally block still closing the body.
			if (response.code() == 200) {
				ResponseBody responseBody = response.body();
				BufferedSource data = responseBody.source();
				try {
					MediaType mediaType = responseBody.contentType();
					// Uses the charset from the response media type, and falls back to UTF-8
					// when that is absent or gives none.
					Charset charset = null;
					if (mediaType != null) {
						charset = mediaType.charset(StandardCharsets.UTF_8);
					}
					if (charset == null) {
						charset = StandardCharsets.UTF_8;
					}

					// readBomAsCharset consumes a byte order mark if there is one and uses its
					// charset, and otherwise uses the charset chosen above.
					body = data.readString(Util.readBomAsCharset(data, charset));
				} catch (Throwable throwable) {
					try {
						data.close();
					} catch (Throwable throwable1) {
						throwable.addSuppressed(throwable1);
					}
					throw throwable;
				}
				data.close();
				// An empty body is only logged, and an ApiResponse with body "" is still returned.
				if (TextUtils.isEmpty(body))
					logger.log(Log.INFO, String.format("empty body for %s", tvaUrl));
			} else {
				logger.log(Log.ERROR, String.format("Http response code: %s %s", response.code(), tvaUrl.toString()));
				return null;
			}

			apiResponse = new ApiResponse(body, getCacheExpiry(response));
		} finally {
			if (response != null) {
				ResponseBody responseBody = response.body();
				if (responseBody != null)
					responseBody.close();
			}
		}

		return apiResponse;
	}

	/**
	 * Expiry time derived from the Cache-Control max-age of the response, or the current time if none is found.
	 */
	public final long getCacheExpiry(Response response) {
		try {
			// A header may appear several times, and the first value that yields a non-empty
			// max-age wins.
			for (String cacheControl : response.headers().values("Cache-Control")) {
				if (cacheControl.contains("max-age=")) {
					// "max-age=300" and "public, max-age=300" both become "300", giving now +
					// 300000 ms: only the value after "max-age=", up to the next ",", is read.
					cacheControl = cacheControl.substring(cacheControl.indexOf("max-age=")).split(",")[0];
					cacheControl = cacheControl.replace("max-age=", "").replace(" ", "").replace("[", "").replace("]", "");
					// A bare "max-age=" leaves an empty string, and the loop moves on to the next
					// header value.
					if (!TextUtils.isEmpty(cacheControl)) {
						long cacheTime = System.currentTimeMillis();
						// A non-numeric value makes parseLong throw NumberFormatException, which
						// the catch below turns into the current time.
						cacheTime += Long.parseLong(cacheControl) * 1000;
						return cacheTime;
					}
				}
			}
		} catch (Exception e) {
			// Do nothing, return the current time
		}

		// Returning the current time gives the response no expiry later than the present.
		return System.currentTimeMillis();
	}
}
