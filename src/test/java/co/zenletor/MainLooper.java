/*
 * Lets a test block until a callback run from the main looper has filled the holder.
 */
package co.zenletor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/** AsyncTask work runs on real threads and delivers on the main looper: run it until a result is in. */
public class MainLooper {
  public static <T> T await(AtomicReference<T> result) throws InterruptedException {
    // Gives up after 300 rounds of 20 ms, about six seconds, and then returns null.
    for (int i = 0; i < 300 && result.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return result.get();
  }
}
