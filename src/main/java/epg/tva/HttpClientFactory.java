package epg.tva;

import android.util.Log;
import android.util.Pair;

import app.auth.AuthInterceptor;
import app.auth.CredentialsStore;
import app.channel2.AppLogger;
import app.interceptor.CredentialsInterceptor;
import app.keystore.SslConfigurator;

import e0.w_2;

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
	public static w_2 sharedClient;

	/**
	 * PullClient calls this under a class lock when sharedClient is null. Each call builds new
	 * interceptors, TLS setup and cache.
	 */
	public static w_2 createClient(AppLogger logger) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		logger.log(Log.INFO, "creating new main okhttp client");

		r0.b_2 certificatePinningInterceptor = new r0.b_2();
		certificatePinningInterceptor.b = 1;

		CredentialsStore credentialsStore = CredentialsStore.getInstance(logger);
		CredentialsInterceptor credentialsInterceptor = new CredentialsInterceptor(new l.e(4),
					new z.b_2(),
					new z.b_2(), credentialsStore);

		AuthInterceptor authInterceptor = new AuthInterceptor(logger, credentialsStore);
		Pair<SSLSocketFactory, X509TrustManager> factory = new SslConfigurator(logger).createSocketFactory();
		SSLSocketFactory sslFactory = factory.first;
		X509TrustManager trustManager = factory.second;

		w_2.a_2 builder = new w_2(new w_2.a_2()).a();
		// Interceptors run in insertion order: credentials, then auth, then
		// certificatePinningInterceptor.
		builder.c.add(credentialsInterceptor);
		builder.c.add(authInterceptor);
		builder.c.add(certificatePinningInterceptor);

		// Caching
		e0.c_2 cache = new e0.c_2(logger.appContext.getCacheDir(), 5 * 1024 * 1024);
		builder.k = cache;
		// Uses the socket factory and trust manager that SslConfigurator returns as a pair.
		builder.a(sslFactory, trustManager);

		return new w_2(builder);
	}
}
