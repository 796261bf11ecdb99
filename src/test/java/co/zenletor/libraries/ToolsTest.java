/*
 * Pins Tools.getIntWithObject: numeric strings are parsed and Integers kept, while a Long or null
 * gives null and a non-numeric string throws NumberFormatException.
 */
package co.zenletor.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ToolsTest {

  @Test
  public void getIntWithObjectParsesStringsAndKeepsIntegers() {
    assertEquals(Integer.valueOf(42), Tools.getIntWithObject("42"));
    assertEquals(Integer.valueOf(-3), Tools.getIntWithObject(-3));
    assertNull(Tools.getIntWithObject(4L));
    assertNull(Tools.getIntWithObject(null));
  }

  @Test(expected = NumberFormatException.class)
  public void getIntWithObjectThrowsOnANonNumberString() {
    Tools.getIntWithObject("4a");
  }
}
