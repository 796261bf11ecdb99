/*
 * Tests Image's download cache against a loopback server that answers every path with the same 5
 * by 4 PNG and counts each request. Each test gets the shared instance from getInstance, and
 * tearDown calls onDestory, so the next test starts from a new instance with an empty cache.
 */
package co.zenletor.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import co.zenletor.MainLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
  private HttpServer server;
  /**
   * Counts hits on every path, so a test can prove a second lookup was served from the cache.
   */
  private final AtomicInteger downloads = new AtomicInteger();
  private String base;
  private Image image;

  @Before
  public void setUp() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    final byte[] png = out.toByteArray();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The root context matches all paths, so any name under base returns the picture.
    server.createContext("/", exchange -> {
      downloads.incrementAndGet();
      HttpTest.answer(exchange, 200, png);
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    image = Image.getInstance(RuntimeEnvironment.getApplication());
  }

  @After
  public void tearDown() {
    // Destroyed before the server stops, so no test sees another's cached bitmaps.
    image.onDestory();
    server.stop(0);
  }

  @Test
  public void getSyncBitmapDownloadsOnceThenServesTheCache() {
    String uri = base + "sync.png";
    assertNull(image.isCacheBitmap(uri));
    assertEquals(5, image.getSyncBitmap(uri).getWidth());
    assertEquals(4, image.getSyncBitmap(uri).getHeight());
    // Two getSyncBitmap calls but one download: the second came from the cache.
    assertEquals(1, downloads.get());
    assertEquals(5, image.isCacheBitmap(uri).getWidth());
  }

  @Test
  public void getBitmapDownloadsThenCallsItsListener() throws Exception {
    final View view = new View(RuntimeEnvironment.getApplication());
    final AtomicReference<Bitmap> result = new AtomicReference<>();
    image.getBitmap(base + "async.png", view, new Image.ImageListener() {
      @Override
      public void onDone(View v, Bitmap b) {
        assertEquals(view, v);
        result.set(b);
      }
    });
    assertEquals(5, MainLooper.await(result).getWidth());
    // The asynchronous path fills the same cache.
    assertNotNull(image.isCacheBitmap(base + "async.png"));
  }

  @Test
  public void onDestoryLetsGetInstanceBuildANewOne() {
    Context context = RuntimeEnvironment.getApplication();
    image.onDestory();
    Image fresh = Image.getInstance(context);
    assertNotSame(image, fresh);
    assertNull(fresh.isCacheBitmap(base + "none.png"));
    // So tearDown destroys the new instance, not the old one.
    image = fresh;
  }
}
