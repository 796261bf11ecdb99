/*
 * Drives Http end to end against a loopback com.sun HttpServer, started fresh for each test on a
 * free port. Async calls go through Http.request with a handler whose onFinish stores the response
 * in an AtomicReference, and MainLooper.await pumps the main looper until it is filled;
 * requestSync calls return the response directly. The echo path sends method, raw query, body and
 * one header back as text, so each assertion shows how Http encoded that request.
 */
package co.zenletor.libraries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import co.zenletor.MainLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap.compress write real PNG bytes, which the bitmap handler must decode
 * back to a 3-pixel-wide image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpTest {
  private HttpServer server;
  private String base;
  private byte[] png;
  private Http http;

  /** A loopback server: /echo answers "method|query|body|X-Test header", /png a picture, /gone 404. */
  @Before
  public void setUp() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // 3 by 2 pixels, so a width of 3 later proves the decode; PNG ignores the quality argument.
    Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    png = out.toByteArray();
    // Port 0 takes any free port, read back into base below; backlog 0 means the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/echo", exchange -> {
      // getRawQuery gives null when the URL has no query and getFirst gives null for a missing
      // header, which is where the "null" parts of the expected strings come from.
      String text = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
          + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) + "|"
          + exchange.getRequestHeaders().getFirst("X-Test");
      answer(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/png", exchange -> answer(exchange, 200, png));
    server.createContext("/gone", exchange -> {
      // The 404 test expects this header's text, "404 Not Found", as the response value.
      exchange.getResponseHeaders().set("Status", "404 Not Found");
      answer(exchange, 404, new byte[0]);
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    http = Http.getInstance();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // read returns -1 at end of stream, which ends the loop.
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, byte[] body) throws IOException {
    // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
    // length.
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  private Http.Request request(String path, int method) {
    Http.Request request = new Http.Request();
    request.url = base + path;
    request.method = method;
    return request;
  }

  /** A GET to a port that nothing listens on. */
  private Http.Request refusedRequest() throws IOException {
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      // The socket is closed as soon as its port is known, leaving nothing listening there.
      closedPort = socket.getLocalPort();
    }
    // Built through request for its defaults, then pointed at the closed port.
    Http.Request refused = request("", Http.METHOD_GET);
    refused.url = "http://127.0.0.1:" + closedPort + "/";
    return refused;
  }

  private Http.Response send(Http.Request request, Http.ResponseHandlerBase handler,
      final AtomicReference<Http.Response> result) throws InterruptedException {
    Http.request(request, handler);
    return MainLooper.await(result);
  }

  private Http.Response sendString(Http.Request request) throws InterruptedException {
    final AtomicReference<Http.Response> result = new AtomicReference<>();
    return send(request, new Http.StringResponseHandler() {
      @Override
      public void onFinish(Http.Response ret) {
        result.set(ret);
      }
    }, result);
  }

  @Test
  public void eachMethodSendsItsParamsBodyAndHeaders() throws Exception {
    Http.Request get = request("/echo", Http.METHOD_GET);
    // The space is expected as "+" in the query, so GET params are form-encoded into the URL.
    get.params.add(new Http.Param("q", "a b"));
    get.headers.add(new Http.Param("X-Test", "h1"));
    get.keepObject = "kept";
    Http.Response response = sendString(get);
    assertEquals(Integer.valueOf(200), response.code);
    assertEquals("GET|q=a+b||h1", response.value);
    assertEquals("kept", response.keepObject);

    Http.Request post = request("/echo", Http.METHOD_POST);
    post.params.add(new Http.Param("k", "v"));
    // With params present the body is dropped: the expected text has k=v as the body and no query.
    post.body = "ignored when there are params";
    assertEquals("POST|null|k=v|null", sendString(post).value);

    Http.Request put = request("/echo", Http.METHOD_PUT);
    put.body = "{\"ü\":1}";
    // The server decodes UTF-8, so the ü arriving intact shows Http sends the body in UTF-8.
    assertEquals("PUT|null|{\"ü\":1}|null", sendString(put).value);

    Http.Request delete = request("/echo", Http.METHOD_DELETE);
    delete.body = "gone";
    assertEquals("DELETE|null|gone|null", sendString(delete).value);
  }

  @Test
  public void byteAndBitmapHandlersConvertTheBody() {
    // requestSync with the shared handler instances; no looper pumping is needed.
    Http.Response bytes = Http.requestSync(request("/png", Http.METHOD_GET), Http.ByteResponseHandler.getInstance());
    assertArrayEquals(png, (byte[]) bytes.value);

    Http.Response bitmap = Http.requestSync(request("/png", Http.METHOD_GET), Http.BitmapResponseHandler.getInstance());
    assertEquals(3, ((Bitmap) bitmap.value).getWidth());
  }

  @Test
  public void otherCodesAndTransportErrors() throws Exception {
    Http.Response gone = sendString(request("/gone", Http.METHOD_GET));
    assertEquals(Integer.valueOf(404), gone.code);
    assertEquals("404 Not Found", gone.value);

    Http.Request refused = refusedRequest();
    Http.Response failed = sendString(refused);
    // A refused connection gives code 0 rather than a null response, and a text value ending in
    // "Exception".
    assertEquals(Integer.valueOf(0), failed.code);
    assertTrue(String.valueOf(failed.value), ((String) failed.value).endsWith("Exception"));
  }

  @Test
  public void requestSyncReturnsTheResponse() {
    Http.Request request = request("/echo", Http.METHOD_POST);
    request.body = "sync";
    Http.Response response = Http.requestSync(request, Http.StringResponseHandler.getInstance());
    assertEquals(Integer.valueOf(200), response.code);
    assertEquals("POST|null|sync|null", response.value);
  }

  /**
   * The timeout fails the test instead of hanging the run if requestSync never returns.
   */
  @Test(timeout = 20000)
  public void requestSyncReturnsOnTransportAndUrlErrors() throws Exception {
    Http.Request refused = refusedRequest();
    assertEquals(Integer.valueOf(0), Http.requestSync(refused, Http.StringResponseHandler.getInstance()).code);

    Http.Request unparsable = request("", Http.METHOD_GET);
    unparsable.url = "http://bad host/";
    // A URL that cannot be parsed gives a response with a null code, unlike the 0 of a failed
    // connection.
    assertNull(Http.requestSync(unparsable, Http.StringResponseHandler.getInstance()).code);
  }

  @Test
  public void onStopKeepsOnFinishFromBeingCalled() throws Exception {
    final AtomicReference<Http.Response> stopped = new AtomicReference<>();
    Http.request(request("/echo", Http.METHOD_GET), new Http.StringResponseHandler() {
      @Override
      public void onFinish(Http.Response ret) {
        stopped.set(ret);
      }
    });
    // Called right after queuing, while the first answer can still be pending.
    http.onStop();
    // A later request on the same serial executor is delivered after the stopped one would be.
    assertEquals(Integer.valueOf(200), sendString(request("/echo", Http.METHOD_GET)).code);
    // Still null after the later request finished, so the stopped handler's onFinish never ran.
    assertNull(stopped.get());
  }

  @Test
  public void isConenctedFollowsTheActiveNetwork() {
    Context context = RuntimeEnvironment.getApplication();
    // Robolectric starts with an active, connected network.
    assertTrue(Http.isConencted(context));
    // With no active network info, isConencted reports false.
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(Http.isConencted(context));
  }
}
