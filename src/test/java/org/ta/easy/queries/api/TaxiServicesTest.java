/*
 * Checks that constructing TaxiServices with a point and a listener fetches the taxi list and
 * reports back: parsed services on success, SERVER_ERROR for a bad row, and HTTP_OTHER followed by
 * a cache read when the status fails or the server is down. Callbacks arrive on the OkHttp thread,
 * so the listener only queues what it hears and each test polls that queue, which also fixes the
 * order of the events it checks.
 */
package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * MockWebServer on 127.0.0.1 stands in for the taxi-list API: the shared client sends each request
 * there, keeping its path and query.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiServicesTest {
    private final MockWebServer server = new MockWebServer();
    /** What the listener heard, in order. */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final TaxiServices.OnTaxiServiceTaskListener listener = new TaxiServices.OnTaxiServiceTaskListener() {
        @Override
        public void onSuccess(final List<TaxiService> taxiServices) {
            heard.add(taxiServices);
        }

        @Override
        public void onError(final ServerFails fail) {
            heard.add(fail);
        }

        @Override
        public void onCacheRead() {
            // A plain string marker keeps the cache event apart from the list and enum values
            // sharing the queue.
            heard.add("cache");
        }
    };

    @Before
    public void pointClientAtServer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The client is static, so it is replaced before every test; the interceptor changes only
        // scheme, host and port, leaving the path and query TaxiServices built for the assertions.
        OkAsyncQuery.setClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            final HttpUrl url = chain.request().url().newBuilder()
                    .scheme("http").host(server.getHostName()).port(server.getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private Object next() throws InterruptedException {
        // A missed callback yields null after ten seconds, failing the assertion instead of
        // blocking the test forever.
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void listsTheServicesNearAPoint() throws Exception {
        // The row keys are the services column names TaxiService reads, and the second row differs
        // in every field, so each getter is checked against its own key.
        server.enqueue(new MockResponse().setBody("{\"taxi_list\":["
                + "{\"srv_id\":1,\"web\":\"NET\",\"srv_ip\":\"10.0.0.1\",\"srv_f\":\"json\",\"srv_info\":\"One\"},"
                + "{\"srv_id\":2,\"web\":\"LOC\",\"srv_ip\":\"10.0.0.2\",\"srv_f\":\"xml\",\"srv_info\":\"Two\"}]}"));
        new TaxiServices(new LatLng(49.71, 28.83), listener);

        final List<?> list = (List<?>) next();
        assertEquals(2, list.size());
        final TaxiService second = (TaxiService) list.get(1);
        assertEquals(2, second.getId());
        assertEquals("LOC", second.getProtocol());
        assertEquals("10.0.0.2", second.getIp());
        assertEquals("xml", second.getFormat());
        assertEquals("Two", second.getDetail());
        // takeRequest returns the request as the server received it after rewriting, so its path
        // and query are the ones TaxiServices built.
        final HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("/taxi_list/taxi_list_example.php", url.encodedPath());
        assertEquals("1", url.queryParameter("get_taxi_list"));
        assertEquals("1", url.queryParameter("json_view"));
        assertEquals("49.71", url.queryParameter("lat"));
        assertEquals("28.83", url.queryParameter("lng"));
    }

    @Test
    public void aRowLackingAKeyIsAServerErrorAndNoPointSendsNoCoordinates() throws Exception {
        // The row lacks srv_ip, srv_f and srv_info, so building a TaxiService from it throws
        // JSONException, which the test expects to surface as SERVER_ERROR.
        server.enqueue(new MockResponse().setBody("{\"taxi_list\":[{\"srv_id\":1,\"web\":\"NET\"}]}"));
        new TaxiServices(null, listener);

        assertEquals(ServerFails.SERVER_ERROR, next());
        final RecordedRequest request = server.takeRequest();
        assertNull(request.getRequestUrl().queryParameter("lat"));
        assertNull(request.getRequestUrl().queryParameter("lng"));
        // A short wait shows that no further event, such as a cache read, follows that failure.
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void anEmptyListIsStillASuccess() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"taxi_list\":[]}"));
        new TaxiServices(null, listener);

        // List equality compares only elements, so any empty list equals List.of().
        assertEquals(List.of(), next());
    }

    @Test
    public void anHttpErrorStatusThenReadsTheCache() throws Exception {
        // A 500 reaches OkAsyncQuery as an unsuccessful response, so its onError gets code 500.
        server.enqueue(new MockResponse().setResponseCode(500));
        new TaxiServices(null, listener);

        assertEquals(ServerFails.HTTP_OTHER, next());
        assertEquals("cache", next());
    }

    @Test
    public void noConnectionThenReadsTheCache() throws Exception {
        // With the server stopped the connection fails, which OkAsyncQuery reports with
        // NO_RESPONSE; the test expects that case as HTTP_OTHER too, not HTTP_TIMEOUT.
        server.shutdown();
        new TaxiServices(null, listener);

        assertEquals(ServerFails.HTTP_OTHER, next());
        assertEquals("cache", next());
        assertTrue(heard.isEmpty());
    }
}
