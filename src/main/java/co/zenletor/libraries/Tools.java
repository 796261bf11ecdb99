/*
 * Parses a String, returns an Integer as is, and gives null for any other type or null; bad digits
 * throw NumberFormatException.
 */
package co.zenletor.libraries;

public class Tools {
    public static Integer getIntWithObject(Object arg) {
        Integer result = null;
        if (arg instanceof String) {
            result = Integer.parseInt((String)arg);
        } else if (arg instanceof Integer) {
            result = (Integer)arg;
        }
        return result;
    }
}
