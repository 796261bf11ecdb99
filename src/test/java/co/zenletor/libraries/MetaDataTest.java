/*
 * Checks MetaData's typed readers against meta-data injected into the application's own package
 * info, including their defaults for absent keys.
 */
package co.zenletor.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaDataTest {

  @Test
  public void readsEachTypeAndDefaultsForAbsentKeys() {
    Application app = RuntimeEnvironment.getApplication();
    Bundle bundle = new Bundle();
    bundle.putInt("INT", 7);
    // Stored as the string "TRUE", yet read as true.
    bundle.putString("BOOL", "TRUE");
    bundle.putFloat("FLOAT", 1.5f);
    bundle.putString("STRING", "project:1");
    bundle.putString("CUPIDO_GCM_SENDER_ID", "project:123");
    // Replaces the meta-data bundle the package manager reports for this app.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;

    assertEquals(7, MetaData.getMetaInt(app, "INT"));
    assertTrue(MetaData.getMetaBoolean(app, "BOOL"));
    assertEquals(1.5f, MetaData.getMetaFloat(app, "FLOAT"), 0f);
    assertEquals("project:1", MetaData.getMetaString(app, "STRING"));
    // Same "project:…" form as STRING, but for this key only the part after the colon comes back.
    assertEquals("123", MetaData.getMetaString(app, "CUPIDO_GCM_SENDER_ID"));

    assertEquals(0, MetaData.getMetaInt(app, "ABSENT"));
    assertFalse(MetaData.getMetaBoolean(app, "ABSENT"));
    assertEquals(0f, MetaData.getMetaFloat(app, "ABSENT"), 0f);
    assertNull(MetaData.getMetaString(app, "ABSENT"));
    // The same bundle object stays installed, so removing the key shows on the next read, which
    // then gives null.
    bundle.remove("CUPIDO_GCM_SENDER_ID");
    assertNull(MetaData.getMetaString(app, "CUPIDO_GCM_SENDER_ID"));
  }
}
