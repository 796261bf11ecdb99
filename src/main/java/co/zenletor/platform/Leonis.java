package co.zenletor.platform;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import co.zenletor.libraries.Http;
import co.zenletor.libraries.MetaData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/**
 * Leonis 초기화
 */
public class Leonis {

  private static String SERVER_PROTOCOL = ""; // 서버 프로토콜
  private static String SERVER_HOST = ""; // 서버 호스트
  private static String SERVER_VERSION = "1.0"; // 서버 버전
  private static String APPLICATION_KEY = ""; // 어플리케이션 키
  private static String VERSION = "1.2.0";

  public static SparseArray<String> STATUS_CODE_MESSAGES; // 상태 코드 메시지
  protected static Http httpObject; // httpObject 객체
  protected static SimpleDateFormat simpleDateFormat;
  private static boolean debug = false; // 디버그 여부
  private static long serverDate = 0; // 서버의 날짜시각값 (밀리초 단위)
  private Application application; // APPLICATION
  private static Timer timerServerDate; // serverDate setter

  private static Leonis instance = null; // singleton instance

  static public Leonis getInstance() {
    return instance;
  }

  public Leonis(Application application) {
    this.application = application;
    // Each new Leonis replaces the shared instance, and onCreate initialises whichever instance
    // was built last.
    instance = this;
  }

  public void onCreate() {
    instance.init();
  }

  public void onTerminate() {
    this.onDestroy();
    this.application = null;
    // After this, getInstance returns null until another Leonis is constructed.
    instance = null;
  }

  private void init() {
    // Leonis
    serverDate = System.currentTimeMillis(); // 최초의 호출 시각을 지정
    simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    SERVER_PROTOCOL = MetaData.getMetaString(this.application.getApplicationContext(), "LEONIS_SERVER_PROTOCOL");
    SERVER_HOST = MetaData.getMetaString(this.application.getApplicationContext(), "LEONIS_SERVER_HOST");
    APPLICATION_KEY = MetaData.getMetaString(this.application.getApplicationContext(), "LEONIS_APPLICATION_KEY");
    // The float is turned into text, so 1.0f gives "1.0" and 1.10f gives "1.1".
    SERVER_VERSION = String.valueOf(MetaData.getMetaFloat(this.application.getApplicationContext(), "LEONIS_SERVER_VERSION"));
    debug = MetaData.getMetaBoolean(this.application.getApplicationContext(), "LEONIS_DEBUG");

    // Starts empty; this file never adds entries.
    STATUS_CODE_MESSAGES = new SparseArray<String>();

    // Http
    httpObject = Http.getInstance();
    httpObject.setDebug(debug);
    // Unit is seconds.
    httpObject.setTimeout(10); // 기본 Request Timeout은 10초
  }

  /**
   * Static so it can stop the shared timer and Http object without an instance. httpObject itself
   * is not cleared here.
   */
  public static void onDestroy() {

    if (timerServerDate != null) {
      timerServerDate.cancel();
      timerServerDate = null;
    }

    if (httpObject != null) {
      httpObject.onDestory();
    }
  }

  private void resetToken() {
    SharedPreferences _pref = PreferenceManager.getDefaultSharedPreferences(this.application.getApplicationContext());
    SharedPreferences.Editor _editor = _pref.edit();
    // 저장된 토큰을 제거
    _editor.putString("LeonisToken", null);
    // 저장된 외부 API 리소스 등록 여부를 해제
    _editor.putBoolean("externalServiceRegistrations", false);
    // commit writes synchronously, so the cleared token is seen by the getToken call that follows.
    _editor.commit();
  }

  public void resetAll() {
    this.resetToken();
  }

  protected Context getContext() {
    return this.application.getApplicationContext();
  }

  /**
   * API Request Timeout 설정
   * @param sec request timeout 시간(초)
   */
  public void setRequestTimeoutInterval(int sec) {
    // httpObject is only set by init, so this must be called after onCreate.
    httpObject.setTimeout(sec);
  }

  /**
   * Version
   * @return 'MAJOR.MINOR.PATCH' 방식의 일반 문자열
   */
  public String getVersion() {
    return VERSION;
  }

  /**
   * Leonis 서버 URL 리턴
   * @return leonis 서버 url
   */
  static protected String getServerURL() {
    StringBuilder _sb = new StringBuilder();
    _sb.append(SERVER_PROTOCOL).append("://").append(SERVER_HOST).append("/api/").append(SERVER_VERSION);
    return _sb.toString();
  }

  private void setServerDate(String dateString) {
    SimpleDateFormat _format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
    _format.setTimeZone(TimeZone.getTimeZone("GMT"));

    try {
      // The pattern has no zone field, so the trailing zone text of the Date header is not parsed;
      // the fields are read in GMT, the zone of every HTTP Date header. If parsing fails, the
      // previous value and ticking timer are kept.
      Date _date = _format.parse(dateString);
      serverDate = _date.getTime();

      if (timerServerDate != null) {
        timerServerDate.cancel();
      }

      // Only one ticking timer exists at a time. Each parsed header cancels the last one and
      // starts a new one that adds 1000 ms every second from its own thread, so the value keeps
      // advancing between responses.
      timerServerDate = new Timer();
      final long interval = 1000L; // msec
      timerServerDate.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          serverDate += interval;
        }
      }, interval, interval);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * 마지막 통신된 서버의 날짜 및 시각 정보
   * <br>최초에는 디바이스 현재 시각을 반환하고, 이후 데이터 통신이 일어나면 서버 시각 기준으로 변경.
   * @return 날짜 및 시각 (Date 객체), 시각값이 없으면 null
   */
  static public Date getServerDate() {
    // Zero means init has not yet run.
    if (serverDate == 0) { return null; }
    return (new Date(serverDate));
  }

  /**
   * 사용자 토큰에 관한 처리를 담당함
   * @param callback 콜백
   */
  protected void token(final AlwaysCallback<JSONObject, Integer> callback) {
    // 저장된 토큰 데이터가 있다면 callback 반환 / 없다면 토큰 부여 후 callback 반환
    String _token = this.getToken();
    if (_token == null) {

      // The stored token is set inside getAuthToken before this callback runs.
      this.getAuthToken(new AlwaysCallback<JSONObject, Integer>() {

        @Override
        public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
          callback.onAlways(state, resolved, rejected);
        }
      });
    } else {
      // With a stored token the callback runs at once on the calling thread, and resolved holds
      // only "token" with no "status".
      try {
        JSONObject _result = new JSONObject();
        _result.put("token", _token);
        callback.onAlways(Promise.State.RESOLVED, _result, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 토큰이 요구되는 protected API
   * 토큰 부여가 필요하다면 자동으로 처리하며, 
   * <br>응답 상태 코드가 420이면 토큰을 리셋하고 재요청한다.
   * @param api            API 이름
   * @param method         HTTP 메소드 (GET, PUT, POST, ...)
   * @param data           요청 파라메터
   * @param alwaysCallback 콜백
   */
  protected void apiWithToken(final String api, final String method, final Object data, final AlwaysCallback<JSONObject, Integer> alwaysCallback) {
    this.token(new AlwaysCallback<JSONObject, Integer>() {

      @Override
      public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
        if (state == Promise.State.RESOLVED && getToken() != null) {
          // Reads the token from preferences again rather than from resolved. If auth stored
          // nothing, the request is not sent and the auth answer is passed on.
          api(api, method, getToken(), data, alwaysCallback);
        } else {
          alwaysCallback.onAlways(state, resolved, rejected);
        }
      }
    });
  }

  /**
   * protected API 요청
   * @param api            API 이름
   * @param method         HTTP 메소드 (GET, PUT, POST, ...)
   * @param token          사용자에 발급된 토큰
   * @param data           요청 파라메터
   * @param alwaysCallback 콜백
   */
  protected void api(final String api, final String method, final String token, final Object data, final AlwaysCallback<JSONObject, Integer> alwaysCallback) {
    Http.Request _req = new Http.Request();

    _req.url = new StringBuilder(getServerURL()).append("/").append(api).toString();

    if (method.equals("POST")) {
      _req.method = Http.METHOD_POST;
    } else if (method.equals("GET")) {
      _req.method = Http.METHOD_GET;
    } else if (method.equals("PUT")) {
      _req.method = Http.METHOD_PUT;
    } else if (method.equals("DELETE")) {
      _req.method = Http.METHOD_DELETE;
    }

    if (token != null) {
      _req.headers.add(new Http.Param("Authentication-Token", token));
    }

    _req.headers.add(new Http.Param("Accept", "application/json"));

    if (data != null) {

      if (data instanceof Bundle) {
        Bundle _d = (Bundle) data;
        for (String key : _d.keySet()) {
          // A null Bundle value is sent as an empty string. A JSONObject goes as the raw body, and
          // any other data type sends no parameters.
          String value = (_d.get(key) == null) ? "" : _d.get(key).toString();
          _req.params.add(new Http.Param(key, value));
        }
      } else if (data instanceof JSONObject) {
        _req.body = data.toString();
      }
    }

    Http.request(_req, new Http.StringResponseHandler() {

      @Override
      public void onFinish(Http.Response response) {
        // 서버 시각 파악
        if (response.headers != null) {
          // The server clock is updated from every response that has a Date header, including
          // non-200 responses.
          if (response.headers.containsKey("Date")) {
            setServerDate(response.headers.get("Date").toString());
          }
        }

        if (response.code == 200) {
          String _result = (String) response.value;
          JSONObject _json;
          try {
            _json = new JSONObject(_result);

            // Response Status 따라 처리
            JSONObject _status = _json.getJSONObject("status");
            int _statusCode = _status.getInt("code");

            if (_statusCode != 420) {
              alwaysCallback.onAlways(Promise.State.RESOLVED, _json, null);
            } else {
              // 토큰 Reset 후 재요청
              resetToken();
              apiWithToken(api, method, data, alwaysCallback);
            }
          } catch (JSONException e) {
            // When the body is not JSON or has no status.code, the call fails with the HTTP code.
            e.printStackTrace();
            alwaysCallback.onAlways(Promise.State.REJECTED, null, response.code);
          }
        } else {
          // Any non-200 HTTP code is passed on as the rejected value.
          alwaysCallback.onAlways(Promise.State.REJECTED, null, response.code);
        }
      }
    });
  }

  /**
   * 토큰을 리턴한다.
   * @return leonis 서버 토큰
   */
  protected String getToken() {
    SharedPreferences _pref = PreferenceManager.getDefaultSharedPreferences(this.application.getApplicationContext());
    return _pref.getString("LeonisToken", null);
  }

  /**
   * 디바이스의 UUID를 생성, 리턴한다.
   * @return leonis 서버 uid
   */
  public String uid() {
    String _uid = null;
    OpenUDID_manager.sync(this.application.getApplicationContext());

    if (OpenUDID_manager.isInitialized()) {
      // Left-pads to 16 characters with '0', for example "abc" becomes "0000000000000abc". Longer
      // ids are kept whole. This returns null when OpenUDID is not initialized.
      _uid = String.format("%16s", OpenUDID_manager.getOpenUDID()).replace(' ', '0');
    }

    return _uid;
  }

  /**
   * 이 디바이스에 대한 API 접근토근을 리턴한다.
   * <br>Leonis 서버와 API 통신시 권한에 대한 토큰으로 사용된다.
   * @param listener 리스너
   */
  public void authenticationToken(final LeonisListener listener) {
    this.token(new AlwaysCallback<JSONObject, Integer>() {

      @Override
      public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
        if (state == Promise.State.RESOLVED) {

          try {
            Map<String, Object> _map = new HashMap<String, Object>();
            _map.put("token", getToken());

            // "status" is present only when a new token was just granted through auth.
            if (resolved.has("status")) {
              LeonisStatus _status = new LeonisStatus(resolved.getJSONObject("status"));
              _map.put("status", _status);
            }

            if (listener != null) {
              listener.onDone(_map);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          if (listener != null) {
            listener.onFail(rejected);
          }
        }
      }
    });
  }

  /**
   * 토큰 부여 API 호출
   */
  private void getAuthToken(final AlwaysCallback<JSONObject, Integer> callback) {
    Bundle _bundle = new Bundle();
    String _uid = uid();
    _bundle.putString("uid", _uid);
    // The same id is sent as both uid and device_id. It is null when OpenUDID is not initialized.
    _bundle.putString("device_id", _uid);
    _bundle.putString("application_key", APPLICATION_KEY);

    // No token is sent because this call is the one that obtains it.
    this.api("auth", "POST", null, _bundle, new AlwaysCallback<JSONObject, Integer>() {

      @Override
      public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
        if (state == Promise.State.RESOLVED) {

          try {
            // Response Status 따라 처리
            LeonisStatus _status = new LeonisStatus(resolved.getJSONObject("status"));

            String _token = null;
            // Any non-zero status leaves the token null. Putting null removes the stored key, so a
            // failed grant clears any earlier token, yet the callback still receives RESOLVED.
            if (_status.getCode() == 0) {
              _token = resolved.getString("token");
            }

            // 토큰을 저장하고
            SharedPreferences _pref = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
            SharedPreferences.Editor _editor = _pref.edit();
            _editor.putString("LeonisToken", _token);
            _editor.commit();

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        callback.onAlways(state, resolved, rejected);
      }
    });
  }

  /**
   * 최종 사용자에 대한 확장값 Namespace 별 저장 (API 호출 - protected)
   * @param section  section 값
   * @param key      key 값
   * @param value    해당 Key 값으로 저장될 값
   * @param listener 콜백
   */
  public void setEndUserExtension(String section, String key, String value, final LeonisListener listener) {
    Bundle _b = new Bundle();
    _b.putString("section", section);
    _b.putString("key", key);
    _b.putString("value", value);

    this.apiWithToken("end_user_extensions", "POST", _b, new AlwaysCallback<JSONObject, Integer>() {

      @Override
      public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
        if (state == Promise.State.RESOLVED) {
          try {
            // Response Status 따라 처리
            Map<String, Object> _map = new HashMap<String, Object>();
            _map.put("status", new LeonisStatus(resolved.getJSONObject("status")));

            if (listener != null) {
              listener.onDone(_map);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          if (listener != null) {
            listener.onFail(rejected);
          }
        }
      }
    });

  }

  /**
   * 최종 사용자에 대한 확장값을 한번에 저장한다. (API 호출 - protected)
   * @param resources 확장값 리소스
   * @param listener  콜백
   */
  public void addEndUserExtensions(JSONObject resources, final LeonisListener listener) {
    Bundle _b = new Bundle();
    // All resources go as one serialized JSON string parameter.
    _b.putString("resources", resources.toString());

    this.apiWithToken("end_user_extensions", "POST", _b, new AlwaysCallback<JSONObject, Integer>() {

      @Override
      public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
        if (state == Promise.State.RESOLVED) {
          try {
            // Response Status 따라 처리
            Map<String, Object> _map = new HashMap<String, Object>();
            _map.put("status", new LeonisStatus(resolved.getJSONObject("status")));

            if (listener != null) {
              listener.onDone(_map);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          if (listener != null) {
            listener.onFail(rejected);
          }
        }
      }
    });
  }

  /**
   * 최종 사용자에 대한 특정 확장값을 제거한다. (API 호출 - protected)
   * @param section  section 값
   * @param key      key 값
   * @param listener 콜백
   */
  public void removeEndUserExtension(String section, String key, final LeonisListener listener) {
    Bundle _b = new Bundle();
    _b.putString("section", section);
    _b.putString("key", key);

    this.apiWithToken("end_user_extensions", "DELETE", _b, new AlwaysCallback<JSONObject, Integer>() {

      @Override
      public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
        if (state == Promise.State.RESOLVED) {
          try {
            // Response Status 따라 처리
            Map<String, Object> _map = new HashMap<String, Object>();
            _map.put("status", new LeonisStatus(resolved.getJSONObject("status")));

            if (listener != null) {
              listener.onDone(_map);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          if (listener != null) {
            listener.onFail(rejected);
          }
        }
      }
    });
  }

  /**
   * 최종 사용자에 대한 확장값을 한번에 제거한다. (API 호출 - protected)
   * @param resources 확장값 리소스
   * @param listener 콜백
   */
  public void removeEndUserExtensions(JSONObject resources, final LeonisListener listener) {
    Bundle _b = new Bundle();
    // All resources go as one serialized JSON string parameter.
    _b.putString("resources", resources.toString());

    this.apiWithToken("end_user_extensions", "DELETE", _b, new AlwaysCallback<JSONObject, Integer>() {

      @Override
      public void onAlways(Promise.State state, JSONObject resolved, Integer rejected) {
        if (state == Promise.State.RESOLVED) {
          try {
            // Response Status 따라 처리
            Map<String, Object> _map = new HashMap<String, Object>();
            _map.put("status", new LeonisStatus(resolved.getJSONObject("status")));

            if (listener != null) {
              listener.onDone(_map);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          if (listener != null) {
            listener.onFail(rejected);
          }
        }
      }
    });
  }

  public static interface LeonisListener {
    public void onDone(Map<String, Object> result);
    public void onFail(Integer code);
  }

}
