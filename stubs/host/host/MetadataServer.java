// Stand-in for the metadata server (another program), on loopback only. HEAD on /auth issues a
// hash, a timestamp and its own API base URL; the API paths answer TV-Anytime XML files from a
// data folder, chosen by the path (less /enhanced) and the id the query names, and refuse a
// request without an issued hash with 401. In the files ${BASE} stands for the API base URL and
// ${NOW+N} for the time the server started plus N minutes (ISO-8601, UTC, to the second), so
// that every answer gives the same schedule.
package host;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class MetadataServer extends Dispatcher {
    static final String[] ID_PARAMETERS = {"appId", "groupId", "sid", "sids[]", "pid"};
    static final Pattern NOW = Pattern.compile("\\$\\{NOW([+-]\\d+)}");

    public final MockWebServer server = new MockWebServer();
    public final Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    public volatile File data;
    public final Set<String> issuedHashes = Collections.synchronizedSet(new HashSet<>());
    public final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());

    public MetadataServer(File data) throws IOException {
        this.data = data;
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String authUrl() {
        return server.url("/auth").toString();
    }

    public String baseUrl() {
        return server.url("/api").toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        HttpUrl url = request.getRequestUrl();
        if (url.encodedPath().equals("/auth")) {
            if (!"HEAD".equals(request.getMethod())) {
                return new MockResponse().setResponseCode(405);
            }
            String hash = UUID.randomUUID().toString();
            issuedHashes.add(hash);
            return new MockResponse().setHeader("x-auth-hash", hash)
                    .setHeader("x-auth-timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .setHeader("x-baseurl", baseUrl());
        }
        if (!issuedHashes.contains(request.getHeader("x-auth-hash")) || request.getHeader("x-auth-timestamp") == null) {
            return new MockResponse().setResponseCode(401);
        }
        String path = url.encodedPath().replaceFirst("^/api/", "").replace("/enhanced", "");
        for (String parameter : ID_PARAMETERS) {
            String id = url.queryParameter(parameter);
            if (id != null) {
                path += "/" + id.replaceAll("[^A-Za-z0-9.-]", "_");
                break;
            }
        }
        File file = new File(data, path + ".xml");
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${BASE}", baseUrl());
            Matcher matcher = NOW.matcher(body);
            StringBuffer expanded = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(expanded, started.plus(Long.parseLong(matcher.group(1)), ChronoUnit.MINUTES).toString());
            }
            matcher.appendTail(expanded);
            return new MockResponse().setHeader("Content-Type", "application/xml; charset=utf-8").setBody(expanded.toString());
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
