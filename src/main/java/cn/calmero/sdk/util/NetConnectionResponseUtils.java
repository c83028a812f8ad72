package cn.calmero.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetConnectionResponseUtils {

    /**
     * @param response 应答 {"body":[{...}]}
     * @return body 中的第一个对象，没有则为 null
     */
    public static JSONObject getResponseData8583(JSONObject response) {
        JSONArray body = response.optJSONArray("body");
        return body == null ? null : body.optJSONObject(0);
    }
}
