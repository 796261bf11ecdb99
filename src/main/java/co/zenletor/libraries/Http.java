/*
 * Sends HTTP requests on AsyncTask threads with Apache HttpClient and hands the result, a
 * Response, to a ResponseHandlerBase. request and requestSync copy a Request into an HttpRequest
 * task. The task's doInBackground builds the entity or query string, picks the method, adds
 * headers, runs with the shared static timeouts and fills ret with the code, headers and the value
 * the handler builds. For request, the task is listed in the static requests list, and
 * onPostExecute posts ret to the handler, whose handleMessage calls onFinish. requestSync instead
 * sleeps until the task interrupts it and then returns ret. getInstance must run before request,
 * since it creates the requests list.
 */
package co.zenletor.libraries;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeaderIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Http {
	/**
	 * Method codes read by the switch in doInBackground; any value other than 1, 2 or 3 is sent as
	 * a GET.
	 */
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_PUT = 2;
	public static final int METHOD_DELETE = 3;
	private static Http instance = null;
	/**
	 * Static, so setDebug on any instance switches printing to System.out on or off for every
	 * task.
	 */
	private static boolean debug = false;
	/**
	 * Holds async tasks until they post or are cancelled; onPostExecute posts only for tasks still
	 * in it, which is how cancelled and sync tasks stay silent.
	 */
	public static List<AsyncTask<Void, Void, DefaultHttpClient>> requests;
	/**
	 * Milliseconds, static, and read when each task's doInBackground builds its client, so a
	 * change applies to every task that reaches that point afterwards.
	 */
	public static int connectionTimeout = 10000;
	public static int socketTimeout = 10000;

	/**
	 * Each call makes a new instance and a new, empty requests list, so tasks listed before are no
	 * longer reached by onStop and no longer post.
	 */
	public static Http getInstance() {
		instance = new Http();
		requests = new ArrayList<AsyncTask<Void, Void, DefaultHttpClient>>();
		return instance;
	}

	private Http() {
	}

	/**
	 * Converts seconds to milliseconds for both timeouts, e.g. setTimeout(15) sets each to 15000.
	 */
	public void setTimeout(int sec) {
		connectionTimeout = sec * 1000;
		socketTimeout = sec * 1000;
	}

	public void setDebug(boolean flag) {
		debug = flag;
	}

	public boolean getDebug() {
		return debug;
	}

	/**
	 * Blocks the calling thread until the task interrupts it. The task is never added to
	 * requests, so onPostExecute posts nothing and the handler's onFinish is not called; the
	 * caller reads the returned Response instead.
	 */
	public static final Response requestSync(Request request, ResponseHandlerBase handler) {
		Response resp = new Response();

		HttpRequest httpReq = new HttpRequest();
		httpReq.url = request.url;
		httpReq.handler = handler;
		if (request.params != null) httpReq.params.addAll(request.params);
		if (request.body != null) httpReq.body = request.body;
		if (request.headers != null) httpReq.headers.addAll(request.headers);
		httpReq.method = request.method;
		httpReq.keepObject = request.keepObject;
		// handleResponse fills this same object when it is not null. A transport error replaces
		// it, so the task's ret is what is returned.
		httpReq.ret = resp;
		httpReq.interruptThread = Thread.currentThread();
		httpReq.execute();

		// Wait until the task interrupts this thread.
		try {
			while (true) Thread.sleep(1000);
		} catch (InterruptedException e) {
			// do nothing.
		}
		return httpReq.ret;
	}

	/**
	 * Runs asynchronously; the handler's onFinish later receives the Response on the handler's
	 * looper. requests must already exist, so getInstance has to be called first.
	 */
	public static final void request(Request request, ResponseHandlerBase handler) {
		HttpRequest httpReq = new HttpRequest();
		httpReq.url = request.url;
		httpReq.handler = handler;
		if (request.params != null) httpReq.params.addAll(request.params);
		if (request.body != null) httpReq.body = request.body;
		if (request.headers != null) httpReq.headers.addAll(request.headers);
		httpReq.method = request.method;
		httpReq.keepObject = request.keepObject;
		httpReq.ret = null;
		httpReq.interruptThread = null;
		// execute returns the task itself, which is what gets listed here and later matched in
		// onPostExecute.
		requests.add(httpReq.execute());
	}

	/**
	 * False when there is no active network, otherwise whether that network is connected.
	 */
	public static boolean isConencted(Context  context) {
		ConnectivityManager connectivityManger = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManger.getActiveNetworkInfo();
		if (networkInfo == null) return false;
		return networkInfo.isConnected();
	}

	/**
	 * A cancelled task gets onCancelled instead of onPostExecute, so its handler is never called;
	 * cancel(true) may also interrupt a running doInBackground.
	 */
	public void onStop() {
		for(AsyncTask<Void, Void, DefaultHttpClient> request: requests)
			request.cancel(true);
	}

	/**
	 * Cancels the listed tasks before passing the instance to Destroy.object.
	 */
	public void onDestory() {
		onStop();
		Destroy.object(instance);
	}

	/**
	 * Input to request and requestSync; its values are copied into a new task when the request
	 * starts. A non-empty params list wins over body, which is sent only when params is empty.
	 */
	public static class Request {
		public String url = null;
		public List<Param> params = new ArrayList<Param>();
		public String body = null;
		public List<Param> headers = new ArrayList<Param>();
		public int method;
		public Object keepObject = null;
	}

	public static class Param {
		public static final int TYPE_STRING = 1;
		public static final int TYPE_IMAGE = 2;
		private String key;
		private String value;

		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Serializable because onPostExecute puts it in a Bundle. code is the HTTP status, or 0 after
	 * a transport error; value is the handler's object for 200, the Status header for other codes,
	 * or a name such as "SocketException" after an error.
	 */
	public static class Response implements Serializable {
		private static final long serialVersionUID = 1L;
		public Integer code = null;
		public Object value = null;
		public Map<String, Object> headers = null;
		public Object keepObject = null;
	}

	/**
	 * Being a Handler, it receives messages on the looper it was created for, so onFinish runs
	 * there; createObjectFromResponse, by contrast, runs on the task's background thread.
	 */
	public static abstract class ResponseHandlerBase extends Handler {

		public abstract void onFinish(Response ret);

		public void handleMessage(Message msg) {
			try {
				// The key must match the one onPostExecute uses; an exception thrown in onFinish
				// is printed here, not rethrown.
				Response ret = (Response) msg.getData().get("http_response");
				onFinish(ret);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public abstract Object createObjectFromResponse(HttpResponse response);
	}

	/**
	 * interruptThread is set only by requestSync; ret starts null for request and as the caller's
	 * object for requestSync.
	 */
	static class HttpRequest extends AsyncTask<Void, Void, DefaultHttpClient> {
		private String url = null;
		private List<Param> params = new ArrayList<Param>();
		private String body = null;
		private List<Param> headers = new ArrayList<Param>();
		private int method;
		ResponseHandlerBase handler = null;
		Object keepObject = null;
		Response ret = null;
		Thread interruptThread = null;

		DefaultHttpClient httpClient = null;

		@Override
		protected DefaultHttpClient doInBackground(Void... param) {
			URI uri = null;
			try
			{
				// When the URL cannot be parsed, ret is left as is. An async request still posts
				// it, which is null at that point; a sync caller gets its empty Response.
				uri = new URI(url);
			}
			catch (URISyntaxException e1)
			{
				e1.printStackTrace();
				if (interruptThread != null)
					interruptThread.interrupt();
				return null;
			}
			HttpEntity httpEntity = null;
			HttpUriRequest httpUriRequest = null;
			LinkedList<NameValuePair> _params = new LinkedList<NameValuePair>();
			// A non-empty params list is form-encoded and takes precedence; body is sent as UTF-8
			// bytes only when params is empty.
			if (params != null && params.size() > 0)
			{
				for (Param p : params)
				{
					_params.add(new BasicNameValuePair(p.key, p.value.toString()));
				}
				try
				{
					httpEntity = new UrlEncodedFormEntity(_params);
				} 
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} 
			else if (body != null)
			{
				try {
					httpEntity = new ByteArrayEntity(body.getBytes("UTF8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			switch (method) {
			case METHOD_PUT:
				HttpPut httpPut = new HttpPut(uri);
				httpPut.setEntity(httpEntity);
				httpUriRequest = httpPut;
				break;
			case METHOD_POST:
				HttpPost httpPost = new HttpPost(uri);
				httpPost.setEntity(httpEntity);
				httpUriRequest = httpPost;
				break;
			case METHOD_DELETE:
				// A DELETE subclass that accepts an entity, so params or body can be sent with
				// DELETE too.
				HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(uri);
				httpDelete.setEntity(httpEntity);
				httpUriRequest = httpDelete;
				break;
			case METHOD_GET:
			default:
				// GET sends the parameters in the query string
				if (_params.size() > 0) {
					try {
						uri = new URI(url + (url.contains("?") ? "&" : "?")
								+ URLEncodedUtils.format(_params, "utf-8"));
						// Cleared so the debug output below doesn't print parameters already shown
						// in the URL. If the combined URI fails to parse, the request goes to the
						// original URL without them.
						params = null;
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				HttpGet httpGet = new HttpGet(uri);
				httpUriRequest = httpGet;
			}
			if (debug) {
				System.out.println("Http:URL:"
						+ httpUriRequest.getURI().toString());
				if (this.params != null && this.params.size() > 0)
					for (Param p : this.params)
						System.out.println("Http:params:" + p.key + ":" + p.value);
				if (this.body != null)
					System.out.println("Http:body:" + this.body);
				if (this.headers != null && this.headers.size() > 0) {
					for (Param h : this.headers)
						System.out.println("Http:headers:" + h.key + ":" + h.value);
				}
			}
			if (headers != null) {
				for (Param h : headers)
				{
					httpUriRequest.addHeader(h.key, h.value.toString());
				}
			}
			httpUriRequest.addHeader("Connection", "Keep-Alive");
			// A new client per task, shut down in finally, so connections are not reused across
			// requests.
			httpClient = new DefaultHttpClient();
			HttpParams httpParamsofclient = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParamsofclient, Http.connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParamsofclient, Http.socketTimeout);
			try {
				httpClient.execute(httpUriRequest, new ResponseHandler<Void>() {
							// Runs on the background thread. ret is created here only for async
							// requests; requestSync has already supplied it.
							public Void handleResponse(HttpResponse response) throws IOException
							{
								if (ret == null)
									ret = new Response();
								// Header names are map keys, so when a name repeats, the last
								// value wins.
								ret.headers = new HashMap<String, Object>();
								BasicHeaderIterator bhi = new BasicHeaderIterator(response.getAllHeaders(), null);
								while (bhi.hasNext())
								{
									Header h = bhi.nextHeader();
									ret.headers.put(h.getName(), h.getValue());
								}
								ret.code = response.getStatusLine().getStatusCode();
								// Only status 200 goes through the handler's
								// createObjectFromResponse; e.g. 201 or 404 set value to the
								// Status header, or to null if the response has none.
								if (ret.code == HttpStatus.SC_OK) {
									ret.value = handler.createObjectFromResponse(response);
								} else {
									ret.value = ret.headers.get("Status");
								}
								ret.keepObject = keepObject;
								return null;
							}
				});
			} catch (ClientProtocolException e) {
				// Each error replaces ret, so a sync caller receives this new object with code 0
				// and the name as value. The specific IOException subtypes are caught before
				// IOException itself so each maps to its own name; only the general case prints a
				// trace.
				ret = new Response();
				ret.code = 0;
				ret.value = "ClientProtocolException";
			} catch (ConnectTimeoutException e) {
				ret = new Response();
				ret.code = 0;
				ret.value = "ConnectTimeoutException";
			} catch (SocketException e) {
				ret = new Response();
				ret.code = 0;
				ret.value = "SocketException";
			} catch (SocketTimeoutException e) {
				ret = new Response();
				ret.code = 0;
				ret.value = "SocketTimeoutException";
			} catch (SSLPeerUnverifiedException e) {
				ret = new Response();
				ret.code = 0;
				ret.value = "SSLPeerUnverifiedException";
			} catch (UnknownHostException e) {
				ret = new Response();
				ret.code = 0;
				ret.value = "UnknownHostException";
			} catch (IOException e) {
				ret = new Response();
				ret.code = 0;
				ret.value = "IOException";
				e.printStackTrace();
			} finally {
				// Wakes the thread sleeping in requestSync, after an answer or an error alike.
				if (interruptThread != null)
					interruptThread.interrupt();
				if (debug) {
					System.out.println("Http:Response:code" + ret.code);
					System.out.println("Http:Response:value" + ret.value);
				}
				// Runs after every execute, failures included, so each task's connections are
				// released.
				if (httpClient != null) {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The client is already shut down; onPostExecute receives it but uses only ret.
			return httpClient;
		}

		@Override
		protected void onCancelled() {
			// Also called from onPostExecute after posting, so a finished task removes itself from
			// requests.
			if (requests != null)
				requests.remove(this);
		}

		@Override
		protected void onPostExecute(DefaultHttpClient container) {
			if (requests == null)
				return;
			// Sync tasks are never listed, and a cancelled task or one from a list replaced by
			// getInstance is not found, so only current async tasks post.
			if (requests.contains(this)) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putSerializable("http_response", ret);
				message.setData(bundle);
				// Queues handleMessage on the handler's looper; onCancelled then drops this task
				// from requests.
				handler.sendMessage(message);
				onCancelled();
			}
		}
		class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		    public static final String METHOD_NAME = "DELETE";
		    public String getMethod() { return METHOD_NAME; }

		    public HttpDeleteWithBody(final URI uri) {
		        super();
		        setURI(uri);
		    }
		}
	}

	/**
	 * Reads the whole entity as a UTF-8 string; returns null when reading fails.
	 */
	public static abstract class StringResponseHandler extends ResponseHandlerBase {
		@Override
		public Object createObjectFromResponse(HttpResponse response) {
			try {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ParseException e) {
			} catch (IOException e) {
			}
			return null;
		}
		/**
		 * Its onFinish does nothing, which suits requestSync, where onFinish is not called and the
		 * Response is returned instead.
		 */
		public static final StringResponseHandler getInstance ()
		{
			return new StringResponseHandler () {
				@Override
				public void onFinish(Response data) {

				}
			};
		}
	}

	public static abstract class BitmapResponseHandler extends ResponseHandlerBase {
		@Override
		public Object createObjectFromResponse(HttpResponse response) {
			byte[] bin;
			try {
				bin = EntityUtils.toByteArray(response.getEntity());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} 
			BitmapFactory.Options options = new BitmapFactory.Options();
			// decodeByteArray returns null when the bytes are not a decodable image, so value can
			// be null even with code 200.
			return BitmapFactory.decodeByteArray(bin, 0, bin.length, options);
		}
		public static final BitmapResponseHandler getInstance ()
		{
			return new BitmapResponseHandler () {
				@Override
				public void onFinish(Response data) {

				}
			};
		}
	}

	/**
	 * Returns the raw entity bytes, or null when reading fails.
	 */
	public static abstract class ByteResponseHandler extends ResponseHandlerBase {
		@Override
		public Object createObjectFromResponse(HttpResponse response) {
			byte[] bin;
			try {
				bin = EntityUtils.toByteArray(response.getEntity());
			} catch (IOException e) {
				return null;
			} 
			return bin;
		}
		public static final ByteResponseHandler getInstance ()
		{
			return new ByteResponseHandler () {
				@Override
				public void onFinish(Response data) {

				}
			};
		}
	}
}
