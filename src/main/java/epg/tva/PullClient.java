package epg.tva;

import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import app.channel2.AppLogger;
import app.useragent.UserAgentBuilder;

import e0.b0_2;
import e0.t_2;
import e0.v_2;
import e0.w_2;
import e0.y_2;
import e0.z_2;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import s0.i_2;

public class PullClient {

	public AppLogger logger;

	public PullClient(AppLogger logger) {
		this.logger = logger;
	}

	/**
	 * Fetches the URL and returns its body with a cache expiry. Returns null for any status other
	 * than 200.
	 */
	public ApiResponse fetch(String url) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		// Square brackets are percent-encoded first, so "?ids=[1]" is sent as "?ids=%5B1%5D".
		URL tvaUrl = new URL(url.replace("[", "%5B").replace("]", "%5D"));
		ApiResponse apiResponse = null;

		// Lifts StrictMode limits on this thread, so the blocking call below is not flagged if it
		// runs on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		z_2 response = null;

		y_2.a_2 request = new y_2.a_2();
		request.c("GET", null);
		t_2.a_2 urlBuilder = new t_2.a_2();
		urlBuilder.d(null, tvaUrl.toString());
		request.d(urlBuilder.a());
		request.b("FingerPrint", Build.FINGERPRINT);
		request.b("Accept", "application/vnd.fvc.v1+xml");
		request.b("User-Agent", new UserAgentBuilder(logger).build());

		// Shared client, created on first use
		w_2 client;
		// Locking on the class means concurrent first calls build only one client, and later calls
		// reuse it.
		synchronized (HttpClientFactory.class) {
			if (HttpClientFactory.sharedClient == null) {
				HttpClientFactory.sharedClient = HttpClientFactory.createClient(logger);
			}
			client = HttpClientFactory.sharedClient;
		}
		i0.e call = new i0.e(client, request.a(), false);

		try {
			response = call.d();
			String body = "";
			// Any other status is logged and returns null. The finally block still closes the
			// body.
			if (response.e == 200) {
				b0_2 responseBody = response.h;
				i_2 data = responseBody.C();
				try {
					v_2 mediaType = responseBody.B();
					// Uses the charset from the response media type, and falls back to d0.a_2.a
					// when that is absent or gives none.
					Charset charset = null;
					if (mediaType != null) {
						charset = mediaType.a(d0.a_2.a);
					}
					if (charset == null) {
						charset = d0.a_2.a;
					}

					body = data.w(f0.c_2.r(data, charset));
				} catch (Throwable throwable) {
					// If reading fails, data is closed and any close failure is attached as
					// suppressed, so the original error propagates.
					try {
						data.close();
					} catch (Throwable throwable1) {
						throwable.addSuppressed(throwable1);
					}
					throw throwable;
				}
				data.close();
				// An empty body still produces an ApiResponse. It is only logged.
				if (TextUtils.isEmpty(body))
					logger.log(Log.INFO, String.format("empty body for %s", tvaUrl));
			} else {
				logger.log(Log.ERROR, String.format("Http response code: %s %s", response.e, tvaUrl.toString()));
				return null;
			}

			apiResponse = new ApiResponse(body, getCacheExpiry(response));
		} finally {
			if (response != null) {
				b0_2 responseBody = response.h;
				if (responseBody != null)
					responseBody.close();
			}
		}

		return apiResponse;
	}

	/**
	 * Expiry time derived from the Cache-Control max-age of the response, or the current time if none is found.
	 */
	public final long getCacheExpiry(z_2 response) {
		try {
			for (String cacheControl : response.g.e("Cache-Control")) {
				if (cacheControl.contains("max-age=")) {
					// "max-age=300" becomes "300", giving now + 300000 ms. A header such as
					// "public, max-age=300" fails to parse, and the catch returns the current
					// time.
					cacheControl = cacheControl.replace("max-age=", "").replace(" ", "").replace("[", "").replace("]", "");
					if (!TextUtils.isEmpty(cacheControl)) {
						long cacheTime = System.currentTimeMillis();
						cacheTime += Long.parseLong(cacheControl) * 1000;
						return cacheTime;
					}
				}
			}
		} catch (Exception e) {
			// Do nothing, return the current time
		}

		return System.currentTimeMillis();
	}
}
