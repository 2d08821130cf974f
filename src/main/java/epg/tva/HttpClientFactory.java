/*
 * Builds the OkHttpClient that PullClient keeps in sharedClient. The client runs requests through
 * credential, auth and logging interceptors, caches responses on disk in the app cache directory,
 * and uses the socket factory and trust manager from SslConfigurator. PullClient creates the
 * client lazily while holding a lock on this class.
 */
package epg.tva;

import android.util.Log;
import android.util.Pair;

import app.auth.AuthInterceptor;
import app.auth.CredentialsStore;
import app.channel2.AppLogger;
import app.interceptor.CredentialsInterceptor;
import app.keystore.SslConfigurator;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClientFactory {
	/**
	 * Set only by PullClient under synchronized(HttpClientFactory.class); createClient itself
	 * never assigns it.
	 */
	public static OkHttpClient sharedClient;

	/**
	 * Each call builds a new client with a new Cache over the same directory, which is why callers
	 * reuse sharedClient.
	 */
	public static OkHttpClient createClient(AppLogger logger) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		logger.log(Log.INFO, "creating new main okhttp client");

		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		// BASIC logs only the request and response lines, not headers or bodies.
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

		// The credential and auth interceptors are given the same store instance.
		CredentialsStore credentialsStore = CredentialsStore.getInstance(logger);
		CredentialsInterceptor credentialsInterceptor = new CredentialsInterceptor(credentialsStore);

		AuthInterceptor authInterceptor = new AuthInterceptor(logger, credentialsStore);
		Pair<SSLSocketFactory, X509TrustManager> factory = new SslConfigurator(logger).createSocketFactory();
		SSLSocketFactory sslFactory = factory.first;
		X509TrustManager trustManager = factory.second;

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Interceptors run in insertion order: credentials, then auth, then
		// loggingInterceptor.
		builder.interceptors().add(credentialsInterceptor);
		builder.interceptors().add(authInterceptor);
		// Added last, the logger sees the request after the other two interceptors have acted on
		// it.
		builder.interceptors().add(loggingInterceptor);

		// Caching
		Cache cache = new Cache(logger.appContext.getCacheDir(), 5 * 1024 * 1024);
		// The cache just created holds at most 5 * 1024 * 1024 = 5242880 bytes.
		builder.cache(cache);
		// The socket factory and trust manager come from the same SslConfigurator pair, so they
		// stay consistent.
		builder.sslSocketFactory(sslFactory, trustManager);

		return builder.build();
	}
}
