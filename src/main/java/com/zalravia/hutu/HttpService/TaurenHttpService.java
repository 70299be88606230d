/*
 * Runs OpenUrl actions: the singleton constructor registers openUrl as the runner for
 * ActionType.OpenUrl. openUrl reads the method, endpoint, parameters and optional download path
 * from the action inputs, and adds the client and access tokens from TaurenSettings. It sends the
 * request through TaurenHttpHelper against HOST, maps failures to TaurenErrorCode values and
 * finishes the action with the parsed JSON. Finally it calls a static
 * HttpResultService.handle_<Endpoint> method, if one exists.
 */
package com.zalravia.hutu.HttpService;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenErrorCode;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Http.TaurenHttpHelper;
import com.zalravia.hutu.Http.TaurenHttpUtils;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.JsonUtils;

import java.lang.reflect.Method;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 服务端地址和OpenUrl：
 * inputs: 0 方法(POST/GET/UPLOAD...)，1 接口名，2 参数JSONObject（可无），3 下载保存路径（可无，有则以DOWNLOAD方式取到该文件）
 * outputs: 0 服务端返回的JSONObject；失败时为TaurenErrorCode
 */
public class TaurenHttpService {
	private static final String TAG = "TaurenHttpService";
	private static final String WWW_HOST = "http://hutu.example/";
	private static TaurenHttpService singleton = null;

	public enum HostMode {
		www
	}

	/**
	 * Reads the system property "hutu.host" and falls back to WWW_HOST; endpoint names are
	 * appended straight after it, so the value is expected to end with '/'.
	 */
	public static String HOST = System.getProperty("hutu.host", WWW_HOST);

	/**
	 * Re-reads the property, so a host set after class loading takes effect on the next request.
	 */
	public static void selectHost(HostMode mode) {
		switch (mode) {
		case www:
			HOST = System.getProperty("hutu.host", WWW_HOST);
			break;
		}
	}

	/**
	 * Private; the single instance made through getInstance does the registration, so OpenUrl
	 * actions have a runner only once getInstance has been called.
	 */
	private TaurenHttpService() {
		Log.i(TAG, "TaurenHttpService()");
		TNAction.regRunner(ActionType.OpenUrl, this, "openUrl");
	}

	public static TaurenHttpService getInstance() {
		if (singleton == null) {
			synchronized (TaurenHttpService.class) {
				if (singleton == null) {
					singleton = new TaurenHttpService();
				}
			}
		}
		return singleton;
	}

	public void openUrl(TNAction aAction) throws Exception {
		String method = (String) aAction.inputs.get(0);
		String endpoint = (String) aAction.inputs.get(1);
		// A caller-supplied parameter object is used as is, so the tokens and download path added
		// below also appear in the caller's JSONObject.
		JSONObject data = aAction.inputs.size() > 2 ? (JSONObject) aAction.inputs.get(2) : new JSONObject();
		TaurenSettings settings = TaurenSettings.getInstance();
		JsonUtils.putToJson(data, "clientToken", settings.clientToken);
		JsonUtils.putToJson(data, "accessToken", settings.accessToken);
		// A fourth input turns any method into DOWNLOAD, and its path travels to the helper inside
		// the parameters under "DownloadPath".
		if (aAction.inputs.size() > 3) {
			// 下载到文件，路径为空表示没有存储空间
			Object path = aAction.inputs.get(3);
			if (path == null) {
				aAction.failed(TaurenErrorCode.File_NoSpace);
				return;
			}
			JsonUtils.putToJson(data, "DownloadPath", path);
			method = "DOWNLOAD";
		}

		JSONObject result;
		try {
			HttpEntity entity = new TaurenHttpHelper(settings.appContext).tryOpenUrl(method, HOST + endpoint, data);
			// A null entity counts as success with no body, reported as {"resultCode":0}.
			result = (entity == null) ? JsonUtils.makeJSON("resultCode", 0) : TaurenHttpUtils.readResultEntity(entity);
		} catch (TaurenHttpHelper.RestHttpException e) {
			// Status mapping: 401 → User_NotLogin, 400 → Net_ParamsError, any 5xx →
			// Net_ServerError, every other status → Net_UnknowError.
			if (e.statusCode == HttpStatus.SC_UNAUTHORIZED) {
				aAction.failed(TaurenErrorCode.User_NotLogin);
			} else if (e.statusCode == HttpStatus.SC_BAD_REQUEST) {
				aAction.failed(TaurenErrorCode.Net_ParamsError);
			} else if (e.statusCode >= 500) {
				aAction.failed(TaurenErrorCode.Net_ServerError);
			} else {
				aAction.failed(TaurenErrorCode.Net_UnknowError);
			}
			return;
		} catch (HttpException e) {
			// Transport failure: with an active connected network it is reported as a timeout,
			// otherwise as unreachable.
			aAction.failed(AppUtils.isNetWork(settings.appContext) ? TaurenErrorCode.Net_Timeout : TaurenErrorCode.Net_Unreachable);
			return;
		}
		// readResultEntity returns null for an unreadable or non-JSON body, which counts as a
		// server error.
		if (result == null) {
			aAction.failed(TaurenErrorCode.Net_ServerError);
			return;
		}
		// The action is finished before the handler runs, so the handler sees the same action
		// after its result is already set.
		aAction.finished(result);

		// 有 HttpResultService.handle_<接口名> 时处理返回数据
		Method handler;
		try {
			// The handler name is the endpoint with its first letter upper-cased, e.g. "login" →
			// "handle_Login"; getMethod finds public methods only, and invoke(null, …) requires
			// the method to be static.
			handler = HttpResultService.class.getMethod("handle_" + Character.toUpperCase(endpoint.charAt(0)) + endpoint.substring(1), TNAction.class);
		} catch (NoSuchMethodException e) {
			return;
		}
		handler.invoke(null, aAction);
	}
}
