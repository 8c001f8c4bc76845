package cn.selnorex.pedometer.service;

import android.content.Context;

import apps.utils.ConfigHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server answer {"result":..., "message":..., "data":...} into the codes that the
 * screens switch on.
 */
public class HttpResDataService {
	private final Context context;
	private String resultCode = "";

	public HttpResDataService(Context context) {
		this.context = context;
	}

	/**
	 * A negative status comes back as it is, any other status but 200 gives -1, a body without
	 * result, message and data 2, a JSON error 3, result "0" gives 0. Another result is kept for
	 * getResultCode() and gives its own number for the bind types "18" and "4", else 1.
	 */
	public int commonParse(int status, String body, String type) {
		if (status < 0) {
			return status;
		}
		if (status != 200) {
			return -1;
		}
		if (body == null || body.indexOf("\"result\"") == -1 || body.indexOf("\"message\"") == -1
				|| body.indexOf("\"data\"") == -1) {
			return 2;
		}
		try {
			JSONObject json = new JSONObject(body);
			String result = json.getString("result");
			JSONObject data = json.optJSONObject("data");
			if (data != null && data.has("email")) {
				ConfigHelper.setSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", data.getString("email"));
			}
			if ("0".equals(result)) {
				return 0;
			}
			resultCode = result;
			if ("18".equals(type) || "4".equals(type)) {
				return Integer.parseInt(result);
			}
			return 1;
		} catch (JSONException | NumberFormatException e) {
			return 3;
		}
	}

	public String getResultCode() {
		return resultCode;
	}
}
