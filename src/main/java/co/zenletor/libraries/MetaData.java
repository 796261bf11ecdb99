/*
 * Reads typed values from the app's manifest meta-data, fetching the package's ApplicationInfo
 * with GET_META_DATA on every call. Each getter returns its default, 0, false, 0 or null, when the
 * key is absent or the package can't be found.
 */
package co.zenletor.libraries;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaData {

	public static int getMetaInt ( Context c , String key ){
		int value = 0;
		try {
			ApplicationInfo appliInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			// getInt returns the 0 default when the stored value isn't an int.
			if ( appliInfo.metaData.get(key) != null )
				value = appliInfo.metaData.getInt(key, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	public static boolean getMetaBoolean ( Context c , String key ){
		boolean value = false;
		try {
			ApplicationInfo appliInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			if ( appliInfo.metaData.get(key) != null )
				value = Boolean.valueOf(String.valueOf(appliInfo.metaData.get(key)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	public static float getMetaFloat ( Context c , String key ){
		float value = 0;
		try {
			ApplicationInfo appliInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			if ( appliInfo.metaData.get(key) != null )
				value = appliInfo.metaData.getFloat(key, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	public static String getMetaString ( Context c , String key ){
		String value = null;
		try {
			ApplicationInfo appliInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			// For this one key a "project:" prefix is removed, e.g. "project:123" becomes "123";
			// getString gives null when the value isn't a string.
			if (key.equals("CUPIDO_GCM_SENDER_ID") && appliInfo.metaData.getString(key) != null)
			{
				value = appliInfo.metaData.getString(key).replace("project:", "");
			} else {
				value = appliInfo.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

}
