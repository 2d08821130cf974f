/*
 * Tests device certificate setup, credential fetching and reuse, authenticated pulls, cache-expiry
 * handling, and endpoint and nid query building. It runs against the TvTest harness's mock server
 * and signer. Keystore and network work goes through tv.onWorker, whose return value the tests
 * check. The requests helper filters the server's recorded requests by path prefix. generalData
 * reads the GENERAL_DATA preferences, where the certificate end time and the auth hash are cached.
 */
package uk.co.ixnera.mdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.os.Build;

import app.api.ApiUrlBuilder;
import app.auth.CredentialsStore;
import app.config.AppConfigContract;
import app.config.AuthConfigContract;
import app.content.ContentContract;
import app.content.NidContract;
import app.keystore.CertificateManager;
import epg.tva.ApiResponse;
import epg.tva.AuthCredentials;
import epg.tva.PullClient;

import java.net.InetAddress;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class AuthenticationTest extends TvTest {

    private SharedPreferences generalData() {
        return app.getSharedPreferences("GENERAL_DATA", 0);
    }

    private void ensureCertificate() throws Exception {
        // ensureCertificate returns nothing, so the lambda returns null to fit onWorker's
        // value-returning form.
        tv.onWorker(() -> {
            new CertificateManager(logger).ensureCertificate();
            return null;
        });
    }

    private Key deviceKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before its entries can be
        // read.
        keyStore.load(null);
        return keyStore.getKey("DUK-MDS-CERT", null);
    }

    private List<RecordedRequest> requests(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        // Holding the list's lock stops it from changing while it is scanned.
        synchronized (tv.server.requests) {
            for (RecordedRequest request : tv.server.requests) {
                if (request.getPath().startsWith(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    @Test
    public void deviceCertificateIsSignedInstalledAndRenewedOnlyNearItsEnd() throws Exception {
        // The first call is expected to produce a two-certificate chain with the signer's CA last
        // and the leaf verifiable by it. The leaf's notAfter is cached in preferences.
        ensureCertificate();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Certificate[] chain = keyStore.getCertificateChain("DUK-MDS-CERT");
        assertEquals(2, chain.length);
        assertEquals(tv.signer.ca, chain[1]);
        chain[0].verify(tv.signer.ca.getPublicKey());
        assertTrue(tv.signer.lastSubject.contains("O=ExampleCo"));
        assertEquals(((X509Certificate) chain[0]).getNotAfter().getTime(), generalData().getLong("CERTIFICATE_NOT_AFTER", -1));

        Key key = deviceKey();
        // A repeat call keeps the same key. Moving the cached end to 3 × 86 400 000 ms (three
        // days) from now is expected to make the next call create a new key.
        ensureCertificate();
        assertSame(key, deviceKey());
        generalData().edit().putLong("CERTIFICATE_NOT_AFTER", System.currentTimeMillis() + 3 * 86400_000L).apply();
        ensureCertificate();
        assertNotSame(key, deviceKey());

        // With the app config rows deleted and no cached end time, a new signing is needed but its
        // settings are gone, so an IllegalStateException is expected.
        app.getContentResolver().delete(AppConfigContract.contentUri, null, null);
        generalData().edit().remove("CERTIFICATE_NOT_AFTER").apply();
        try {
            ensureCertificate();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("signCSR info not loaded into Config Auth table", e.getMessage());
        }
    }

    @Test
    public void credentialsComeFromOneHeadRequestAndAreReused() throws Exception {
        // Two fetches through the singleton store are expected to send a single HEAD to /auth. The
        // second fetch reuses the first hash, which is also stored in preferences as x-auth-hash.
        AuthCredentials first = tv.onWorker(() -> CredentialsStore.getInstance(logger).fetchCredentials());
        AuthCredentials second = tv.onWorker(() -> CredentialsStore.getInstance(logger).fetchCredentials());

        List<RecordedRequest> heads = requests("/auth");
        assertEquals(1, heads.size());
        RecordedRequest head = heads.get(0);
        assertEquals("HEAD", head.getMethod());
        assertEquals(Build.FINGERPRINT, head.getHeader("FingerPrint"));
        assertEquals("application/vnd.fvc.v1+xml", head.getHeader("Accept"));
        assertEquals("HostTV/1.0 HbbTV/1.5.1", head.getHeader("User-Agent"));
        assertEquals("tls", head.getHeader("x-b2c-transport"));
        assertTrue(tv.server.issuedHashes.contains(first.authHash));
        assertEquals(tv.server.baseUrl(), first.baseUrl);
        assertEquals(first.authHash, second.authHash);
        assertEquals(first.authHash, generalData().getString("x-auth-hash", null));
    }

    /**
     * Replaces the auth config with one auth_url row, then expects the fetch to throw with the
     * given message and leave no hash cached.
     */
    private void assertAuthFails(String authUrl, String message) throws Exception {
        app.getContentResolver().delete(AuthConfigContract.contentUri, null, null);
        tv.insert(AuthConfigContract.contentUri, "auth_url", authUrl);
        try {
            tv.onWorker(() -> CredentialsStore.getInstance(logger).fetchCredentials());
            fail();
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
        assertNull(generalData().getString("x-auth-hash", null));
    }

    @Test
    public void aRefusedOrIncompleteAuthAnswerFailsAndCachesNothing() throws Exception {
        // A path the mock server refuses gives 401. A second server that answers with a timestamp
        // and base URL but no hash gives the missing-header error.
        assertAuthFails(tv.server.server.url("/elsewhere").toString(), "auth response code 401");

        MockWebServer other = new MockWebServer();
        other.start(InetAddress.getLoopbackAddress(), 0);
        other.enqueue(new MockResponse().setHeader("x-auth-timestamp", "1").setHeader("x-baseurl", tv.server.baseUrl()));
        assertAuthFails(other.url("/auth").toString(), "auth response without x-auth-hash or x-auth-timestamp");
        other.shutdown();
    }

    @Test
    public void everyRequestIsAuthenticatedAndARefusalAuthenticatesAgain() throws Exception {
        ApiUrlBuilder api = new ApiUrlBuilder(logger);
        // The first pull is expected to carry a hash the server issued, together with a timestamp
        // header.
        assertNotNull(tv.onWorker(() -> api.fetchPull("", "Application_List", "", "", false)));
        RecordedRequest request = requests("/api/applications").get(0);
        assertTrue(tv.server.issuedHashes.contains(request.getHeader("x-auth-hash")));
        assertNotNull(request.getHeader("x-auth-timestamp"));

        // Clearing the issued hashes makes the cached hash unknown to the server. The next pull is
        // expected to return null, and the one after it to succeed after a second HEAD to /auth.
        tv.server.issuedHashes.clear();
        assertNull(tv.onWorker(() -> api.fetchPull("", "Application_List", "", "", false)));
        assertNotNull(tv.onWorker(() -> api.fetchPull("", "Application_List", "", "", false)));
        assertEquals(2, requests("/auth").size());
    }

    @Test
    public void pullClientKeepsOnlyOkAnswersWithTheirCacheExpiry() throws Exception {
        // The queued answers are served in order: a 500, max-age 300, max-age 600 among other
        // directives, and no-cache.
        MockWebServer other = new MockWebServer();
        other.start(InetAddress.getLoopbackAddress(), 0);
        other.enqueue(new MockResponse().setResponseCode(500));
        other.enqueue(new MockResponse().setBody("<a/>").setHeader("Cache-Control", "max-age=300"));
        other.enqueue(new MockResponse().setBody("<b/>").setHeader("Cache-Control", "public, max-age=600, must-revalidate"));
        other.enqueue(new MockResponse().setBody("<c/>").setHeader("Cache-Control", "no-cache"));
        ensureCertificate();
        PullClient client = new PullClient(logger);
        // Bracketing the calls between before and after lets the expiry checks absorb elapsed
        // time. max-age=300 must land 300 000 ms past a moment in that window, and no-cache must
        // land inside it.
        long before = System.currentTimeMillis();
        // A non-OK status is expected to give null rather than a response.
        assertNull(tv.onWorker(() -> client.fetch(other.url("/failing").toString())));
        ApiResponse cached = tv.onWorker(() -> client.fetch(other.url("/cached").toString()));
        ApiResponse combined = tv.onWorker(() -> client.fetch(other.url("/combined").toString()));
        ApiResponse uncached = tv.onWorker(() -> client.fetch(other.url("/uncached").toString()));
        long after = System.currentTimeMillis();
        other.shutdown();

        assertEquals("<a/>", cached.body);
        assertTrue(cached.expiry >= before + 300_000 && cached.expiry <= after + 300_000);
        assertTrue(combined.expiry >= before + 600_000 && combined.expiry <= after + 600_000);
        assertTrue(uncached.expiry >= before && uncached.expiry <= after);
    }

    @Test
    public void endpointsFollowTheirMode() {
        ApiUrlBuilder api = new ApiUrlBuilder(logger);
        String nids = "nids%5B%5D=65535";
        // The nid part is the URL-encoded nids[]=65535 that buildQueryString gives when no nids
        // are stored.
        assertEquals("B/programs/recommendations/enhanced?type=ondemand&" + nids + "&groupId=G",
                api.buildEndpoint("G", "Category_Recommendations", "B", null, null, true));
        assertEquals("B/applications?" + nids + "&include=android_tv_package", api.buildEndpoint("", "Application_List", "B", "", "", false));
        assertEquals("B/programs/recommendations?type=ondemand&" + nids + "&appId=A",
                api.buildEndpoint("A", "Application_Recommendations", "B", "", "", false));
        // The search text is form-encoded: spaces become + and & becomes %26. The page number
        // follows the query.
        assertEquals("B/programs/search?type=ondemand&" + nids + "&q=news+%26+weather&page=2",
                api.buildEndpoint("", "Application_Search_Result", "B", "2", "news & weather", false));
        assertEquals("B/groups/recommendations?type=ondemand&" + nids, api.buildEndpoint("", "FVP_Recommendation_List", "B", null, null, false));
        assertEquals("B/services?service_type=content_owning", api.buildEndpoint("", "Content_Owner_Logos", "B", "", "", false));
        assertEquals("B/program/enhanced?pid=P", api.buildEndpoint("P", "Episode_Detail", "B", "", "", true));
        assertEquals("B/schedules?now_next=true&sid=S", api.buildEndpoint("S", "OnNow_Later_List", "B", "", "", false));
        assertEquals("B/services?sids[]=S", api.buildEndpoint("S", "Service_Informations", "B", "", "", false));
        // TTL_Jitter ignores the base and uses a fixed gateway URL. An unknown mode gives null.
        assertEquals("https://config-gateway.example/default/AndroidTV_Config/?crid=C", api.buildEndpoint("C", "TTL_Jitter", "B", "", "", false));
        assertNull(api.buildEndpoint("", "Unknown", "B", "", "", false));

        // The scheduling window starts at the current epoch second floored to a multiple of 10 800
        // and spans 43 200 s: forward by default, backward for PAST. For example, 1 000 000 floors
        // to 92 × 10 800 = 993 600, which gives an end of 1 036 800.
        long start = System.currentTimeMillis() / 1000 / 10800 * 10800;
        assertEquals("B/schedules?start=" + start + "&end=" + (start + 43200) + "&sids[]=S",
                api.buildEndpoint("S", "Scheduling_List", "B", null, "", false));
        assertEquals("B/schedules?start=" + (start - 43200) + "&end=" + start + "&sids[]=S",
                api.buildEndpoint("S", "Scheduling_List", "B", null, "PAST", false));
    }

    @Test
    public void nidQueryPrefersOnDemandNetworksAndSkipsBlankOnes() {
        ApiUrlBuilder api = new ApiUrlBuilder(logger);
        // With no nids stored, the query falls back to 65535.
        assertEquals("nids%5B%5D=65535", api.buildQueryString());
        // Spaces inside a nid are expected to be removed, so " 12 34" gives 1234, while "0" and
        // blank entries are skipped.
        for (String nid : new String[]{" 12 34", "0", " ", "5678"}) {
            tv.insert(NidContract.uri, "nid", nid);
        }
        assertEquals("nids%5B%5D=1234&nids%5B%5D=5678", api.buildQueryString());
        // Once content rows of type odvnid exist, their vnids are expected to replace the stored
        // nids, and rows of other types are ignored.
        tv.insert(ContentContract.uri, "vnid", "901", "type", "odvnid");
        tv.insert(ContentContract.uri, "vnid", "902", "type", "nid");
        tv.insert(ContentContract.uri, "vnid", "903", "type", "odvnid");
        assertEquals("nids%5B%5D=901&nids%5B%5D=903", api.buildQueryString());
    }
}
