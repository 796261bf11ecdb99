/*
 * Tests the Leonis client against a LeonisServer on a free loopback port. start configures the
 * client as an app would, through manifest meta-data injected into the package info, then builds
 * and creates it. call turns a listener callback into a value, the onDone map or the onFail code,
 * and waits for it on the main looper. Server-side state is read straight from the LeonisServer,
 * and tearDown ends any running instance so the next test starts without one.
 */
package co.zenletor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import co.zenletor.MainLooper;
import co.zenletor.stubs.LeonisServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeonisTest {
  /**
   * Must equal the key the test server is built with; any other key is refused.
   */
  private static final String KEY = "app-key";
  private LeonisServer server;
  private Leonis leonis;

  @Before
  public void setUp() throws Exception {
    server = new LeonisServer(KEY, "1.0");
    // Port 0 takes a free port, which start reads back through getPort.
    server.start(0);
  }

  @After
  public void tearDown() {
    // getInstance is null when the test never started Leonis or already called onTerminate.
    if (Leonis.getInstance() != null) Leonis.getInstance().onTerminate();
    server.stop();
  }

  /** Starts Leonis as an app does, with its manifest meta-data pointing at host:port. */
  private Leonis start(int port, String key) {
    Application app = RuntimeEnvironment.getApplication();
    Bundle metaData = new Bundle();
    metaData.putString("LEONIS_SERVER_PROTOCOL", "http");
    metaData.putString("LEONIS_SERVER_HOST", "127.0.0.1:" + port);
    metaData.putString("LEONIS_APPLICATION_KEY", key);
    // The test server only answers under /api/1.0/, so requests built from this value must use
    // that path.
    metaData.putFloat("LEONIS_SERVER_VERSION", 1.0f);
    metaData.putBoolean("LEONIS_DEBUG", false);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    leonis = new Leonis(app);
    // After onCreate the object is what Leonis.getInstance returns, as the first test checks.
    leonis.onCreate();
    return leonis;
  }

  /** Runs a call and returns what its listener got: the onDone map, or the onFail code. */
  private static Object call(Consumer<Leonis.LeonisListener> call) throws InterruptedException {
    final AtomicReference<Object> result = new AtomicReference<>();
    call.accept(new Leonis.LeonisListener() {
      @Override
      public void onDone(Map<String, Object> map) {
        result.set(map);
      }

      @Override
      public void onFail(Integer code) {
        result.set(code);
      }
    });
    // Null if no callback came within about six seconds.
    return MainLooper.await(result);
  }

  @SuppressWarnings("unchecked")
  private static int status(Object result) {
    // The map holds the answer's status as a LeonisStatus.
    return ((LeonisStatus) ((Map<String, Object>) result).get("status")).getCode();
  }

  @SuppressWarnings("unchecked")
  private static String token(Object result) {
    return (String) ((Map<String, Object>) result).get("token");
  }

  @Test
  public void startsFromTheApplication() {
    assertSame(start(server.getPort(), KEY), Leonis.getInstance());
    assertEquals("1.2.0", leonis.getVersion());
  }

  @Test
  public void uidIsTheSameSixteenCharacterIdEachTime() {
    // uid works on a new instance that was never created.
    Leonis leonis = new Leonis(RuntimeEnvironment.getApplication());
    String uid = leonis.uid();
    assertEquals(16, uid.length());
    assertEquals(uid, leonis.uid());
  }

  @Test
  public void authenticationTokenIsGrantedOnceThenReused() throws Exception {
    start(server.getPort(), KEY);
    Object first = call(leonis::authenticationToken);
    assertEquals(0, status(first));
    assertNotNull(token(first));
    Object second = call(leonis::authenticationToken);
    // A new grant would carry a new random UUID, so an equal token shows the first was reused.
    assertEquals(token(first), token(second));
    assertFalse(((Map<?, ?>) second).containsKey("status"));
  }

  @Test
  public void aWrongApplicationKeyGetsNoToken() throws Exception {
    start(server.getPort(), "wrong-key");
    Object result = call(leonis::authenticationToken);
    // The server refuses the key with a non-zero status inside an HTTP 200 answer, so the result
    // arrives through onDone.
    assertNotEquals(0, status(result));
    assertNull(token(result));
    // A protected call is not sent without a token: it gets the refused grant's status.
    assertEquals(status(result), status(call(l -> leonis.setEndUserExtension("s", "k", "v", l))));
  }

  @Test
  public void endUserExtensionsAreSavedAndRemoved() throws Exception {
    start(server.getPort(), KEY);
    assertEquals(0, status(call(l -> leonis.setEndUserExtension("profile", "name", "Mina", l))));
    // section -> {key: value}, the form the test server stores.
    JSONObject resources = new JSONObject("{\"profile\":{\"age\":\"30\"},\"game\":{\"level\":\"4\"}}");
    assertEquals(0, status(call(l -> leonis.addEndUserExtensions(resources, l))));
    // The test server hands back its live map, so the removals below show up in it.
    Map<String, Map<String, String>> values = server.values(leonis.uid());
    assertEquals("Mina", values.get("profile").get("name"));
    assertEquals("30", values.get("profile").get("age"));
    assertEquals("4", values.get("game").get("level"));

    assertEquals(0, status(call(l -> leonis.removeEndUserExtension("profile", "name", l))));
    assertEquals(0, status(call(l -> leonis.removeEndUserExtensions(resources, l))));
    // Removals leave each section in place but empty.
    assertTrue(values.get("profile").isEmpty());
    assertTrue(values.get("game").isEmpty());
  }

  @Test
  public void anExpiredTokenIsReplacedAndTheCallRepeated() throws Exception {
    start(server.getPort(), KEY);
    String first = token(call(leonis::authenticationToken));
    // The test server now answers the held token with status 420.
    server.forgetTokens();
    // Status 0 and the stored value show the call was repeated with a fresh token.
    assertEquals(0, status(call(l -> leonis.setEndUserExtension("s", "k", "v", l))));
    assertEquals("v", server.values(leonis.uid()).get("s").get("k"));
    assertNotEquals(first, leonis.getToken());
  }

  @Test
  public void noServerGivesOnFailZero() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    start(port, KEY);
    // A refused connection reaches onFail with 0.
    assertEquals(0, call(leonis::authenticationToken));
  }

  @Test
  public void aServerSlowerThanTheTimeoutGivesOnFailZero() throws Exception {
    // Its backlog takes the connection, and nothing ever answers.
    try (ServerSocket silent = new ServerSocket(0)) {
      start(silent.getLocalPort(), KEY);
      // A timeout of 1 must end the call within call's six-second wait, or the result would be
      // null.
      leonis.setRequestTimeoutInterval(1);
      assertEquals(0, call(leonis::authenticationToken));
    }
  }

  @Test
  public void anAnswerThatIsNotJsonGivesOnFailWithItsCode() throws Exception {
    HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    page.createContext("/", exchange -> {
      // The fixed length 4 matches "page".
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write("page".getBytes(StandardCharsets.UTF_8));
      // The body stream is not closed, so close ends the exchange.
      exchange.close();
    });
    page.start();
    try {
      start(page.getAddress().getPort(), KEY);
      // A 200 answer that is not JSON reaches onFail with the HTTP code.
      assertEquals(200, call(leonis::authenticationToken));
    } finally {
      page.stop(0);
    }
  }

  @Test
  public void serverDateIsTheDeviceTimeThenTheDateHeader() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // A zone far from UTC, so any zone slip in reading the Date header shows as hours of error.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      start(server.getPort(), KEY);
      // Before any request the date is the device's own time, within three seconds.
      assertEquals(System.currentTimeMillis(), Leonis.getServerDate().getTime(), 3000);
      call(leonis::authenticationToken);
      assertEquals(System.currentTimeMillis(), Leonis.getServerDate().getTime(), 3000);
    } finally {
      // Restores the JVM-wide default for other tests.
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void resetAllAsksForANewTokenAndOnTerminateEndsTheInstance() throws Exception {
    start(server.getPort(), KEY);
    String first = token(call(leonis::authenticationToken));
    // resetAll drops the held token, so the next call fetches another.
    leonis.resetAll();
    Object again = call(leonis::authenticationToken);
    assertEquals(0, status(again));
    assertNotEquals(first, token(again));
    leonis.onTerminate();
    // onTerminate clears the instance, and tearDown then skips it.
    assertNull(Leonis.getInstance());
  }
}
