/*
 * Loads images from URLs through a file cache in the app's cache directory, keyed by the decimal
 * hashCode of the URL string. getInstance keeps one instance, the context it was first given and
 * the list of pending tasks. isCacheBitmap only reads the cache, and getSyncBitmap downloads on
 * the calling thread when the file is missing. getBitmap answers at once from the cache, or starts
 * an AsyncTask that downloads, writes the file and then calls the listener. onStop cancels every
 * listed task, so their listeners are not called.
 */
package co.zenletor.libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpStatus;

public class Image {
	private static Image instance;
	private static ArrayList<AsyncTask<Object,Void,File>> requests;
	private Context context;

	private Image(Context context) {
		this.context = context;
	}
	/**
	 * synchronized so two first calls can't create two instances; contexts passed in later calls
	 * are ignored.
	 */
	public synchronized static Image getInstance(Context  c) {
		if (instance == null) {
			instance = new Image(c);
			requests = new ArrayList<AsyncTask<Object,Void,File>>();
		}
		return instance;
	}


	public Bitmap getSyncBitmap (String uri) { 
		// The file name is the string's hashCode, e.g. "a" gives "97"; distinct URLs with equal
		// hashes share one file.
		String id = String.valueOf(uri.hashCode());
		Bitmap bitmap = null;
		FileOutputStream fos = null;
        File file = new File(context.getCacheDir().getAbsolutePath(), id);
        if (!file.exists())
        {
			try {
				URL url = new URL(uri);  
				InputStream istream = url.openStream();
				bitmap = BitmapFactory.decodeStream(istream);
				if (bitmap != null) {
					fos = new FileOutputStream(file);
					// Re-encoded as PNG, which is lossless, so the quality 60 has no effect; this
					// file is what later reads use.
					bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
				}
				istream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			file = new File(context.getCacheDir().getAbsolutePath(), id);
        }
		// Reads back from the file, so the result is the cached PNG. When the file is missing,
		// opening throws, the error is printed and bitmap keeps what the download produced, or
		// null if it failed.
		try {
			FileInputStream fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return bitmap;
	}
	public Bitmap isCacheBitmap(String uri) {
		Bitmap bitmap = null;
		String id = String.valueOf(uri.hashCode());
    	File file = new File(context.getCacheDir().getAbsolutePath(), id);
    	if (file.exists())
    	{
			try {
				FileInputStream fis = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
    	}
    	return bitmap;
	}
	/**
	 * On a cache hit the listener runs at once on the calling thread; otherwise it runs later from
	 * onPostExecute.
	 */
	public void getBitmap(final String uri, final View view, final ImageListener listener )
	{
		final String id = String.valueOf(uri.hashCode());
		Bitmap b = isCacheBitmap(uri);
		if (b == null) 
		{
			AsyncTask<Object, Void, File> asyncTask = new AsyncTask<Object,Void,File>(){
				@Override
				protected File doInBackground(Object... params) {
					String url = (String)params[0];
		        	File file = new File(context.getCacheDir().getAbsolutePath(), id);
		        	if (!file.exists()) 
		        	{
		        		// When offline, or on a non-200 answer, nothing is written, so
		        		// onPostExecute finds no file and passes a null bitmap.
		        		if (Http.isConencted(context))
		        		{
		            		FileOutputStream fos = null;
		            		HttpURLConnection conn = null;
		            		InputStream inputStream = null;
		            		Bitmap bitmap = null;
		    				BitmapFactory.Options bm_opt = null;
		            		try {
		            			conn = (HttpURLConnection) new URL(url).openConnection();
		                		// One-second read and connect timeouts; a slower server fails with
		                		// an IOException and nothing is cached.
		                		conn.setReadTimeout(1000);
		                		conn.setConnectTimeout(1000);
		            			conn.connect();
		                	    if (conn.getResponseCode() == HttpStatus.SC_OK) {
		                			bm_opt = new BitmapFactory.Options();
		                			bm_opt.inJustDecodeBounds = false;
		                			inputStream = conn.getInputStream();
		                			bitmap = BitmapFactory.decodeStream(inputStream, null, bm_opt);
									if (bitmap != null) {
										fos = new FileOutputStream(file);
										bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
									}
									inputStream.close();
		                	    }
							} catch (MalformedURLException e) {
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
		        		}
			        	file = new File(context.getCacheDir().getAbsolutePath(), id);
		        	}
		        	return file;
				}
				@Override
				protected void onCancelled() {
					if (requests != null)
						requests.remove(this);
				}
				@Override
				protected void onPreExecute() {
				}
				@Override
				protected void onPostExecute(File file)
				{
					if (requests == null) return;
					// Found unless the task was cancelled; onCancelled below removes it
					// afterwards, so the listener is called once.
					if (requests.contains(this)) {
						Bitmap bitmap = null;
						if (file != null && file.exists())
						{
							try {
								FileInputStream fis = new FileInputStream(file);
								bitmap = BitmapFactory.decodeStream(fis);
								fis.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
						}
						if (listener != null)
							listener.onDone(view, bitmap);
						onCancelled();
					}
				}
			};
			// Listed before execute so onPostExecute finds it and onStop can cancel it.
			requests.add(asyncTask);
			asyncTask.execute(uri);
		}
		else
		{
			if (listener != null)
				listener.onDone(view, b);
		}
	}
	public static interface ImageListener {
		public void onDone(View view, Bitmap b);
	}
  	public void onStop() {
		for(int i=0; i<requests.size(); i++ )
		{
			AsyncTask<?, ?, ?> it = requests.get(i);
			it.cancel(true);
		}
	}
	public void onDestory() {
		Destroy.object(instance);
	}
}
