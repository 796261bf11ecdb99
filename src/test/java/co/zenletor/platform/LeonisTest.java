package co.zenletor.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeonisTest {

  @Test
  public void uidIsTheSameSixteenCharacterIdEachTime() {
    Leonis leonis = new Leonis(RuntimeEnvironment.getApplication());
    String uid = leonis.uid();
    assertEquals(16, uid.length());
    assertEquals(uid, leonis.uid());
  }
}
