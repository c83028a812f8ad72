/*
 * Builds one ISO 8583 message at a time and keeps it in message, which toString turns into
 * uppercase hex. Sign-in and batch upload go through buildManagement, which takes the trace number
 * from the stored transId, while purchase takes its fields from the caller's JSON. Both then pass
 * through build, which adds field 60 from the stored batchId, packs, and saves F11 + 1 as the next
 * transId in the merchant preferences. chongZheng instead unpacks an earlier message into a
 * reversal and records its batch, trace and time for the getters, leaving transId untouched.
 */
package cn.calmero.sdk.control;

import android.content.Context;

import cn.calmero.sdk.iso8583.ISO8583Util;
import cn.calmero.sdk.util.DateUtil;
import cn.calmero.sdk.util.UtilForDataStorage;
import cn.calmero.sdk.util.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 生成一条 8583 报文；签到、批次上送、消费之后在 merchant 中保存下一个流水号 transId
 */
public class ISO8583Controller {
    private static final String MERCHANT_PREF = "merchant";

    private final Context context;
    private byte[] message = new byte[0];
    private String oriBatchNum;
    private String oriTraceNum;
    private String oriTransTime;

    public ISO8583Controller(Context context) {
        this.context = context;
    }

    /**
     * 签到 0800
     */
    public void signin() {
        buildManagement("0800", "001");
    }

    /**
     * 批次上送 0320
     */
    public void transBatch() {
        buildManagement("0320", "201");
    }

    /**
     * 消费 0200
     *
     * @param json F02、F04、F11、F40_<tag>、F60.6、tID、merchId 等
     */
    public void purchase(JSONObject json) {
        Map<String, String> fields = new HashMap<String, String>();
        // Every key of the JSON is copied as a string, so F11, F02, F04, tID, merchId and any F40_
        // tags reach pack unchanged; the lines below only fill F03, F12 and F13 when the JSON
        // lacks them.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, json.optString(key));
        }
        String now = DateUtil.getCurrentTime();
        fields.put("mti", "0200");
        fields.put("F03", json.optString("F03", "000000"));
        // now is yyyyMMddHHmmss, so substring(8) is HHmmss for F12 and substring(4, 8) is MMdd for
        // F13.
        fields.put("F12", json.optString("F12", now.substring(8)));
        fields.put("F13", json.optString("F13", now.substring(4, 8)));
        build(fields, UtilForDataStorage.readPropertyBySharedPreferences(context, MERCHANT_PREF), "22", "000");
    }

    /**
     * 冲正 0400：原消费报文的各域，39 域为 98
     *
     * @param original 原消费报文
     * @param info     paymentId 等
     */
    public void chongZheng(byte[] original, JSONObject info) {
        Map<String, String> fields = ISO8583Util.unpack(original);
        oriBatchNum = fields.get("F60.2");
        oriTraceNum = fields.get("F11");
        // Date before time: MMdd followed by HHmmss, ten characters.
        oriTransTime = fields.get("F13") + fields.get("F12");
        fields.put("mti", "0400");
        fields.put("resCode", "98");
        fields.put("F60.6", info.optString("paymentId"));
        message = ISO8583Util.pack(fields);
    }

    public String getOriBatchNum() {
        return oriBatchNum;
    }

    public String getOriTraceNum() {
        return oriTraceNum;
    }

    public String getOriTransTime() {
        return oriTransTime;
    }

    /**
     * @return 报文的大写十六进制
     */
    @Override
    public String toString() {
        return Utility.byte2hex(message);
    }

    private void buildManagement(String mti, String networkCode) {
        Map<String, ?> merchant = UtilForDataStorage.readPropertyBySharedPreferences(context, MERCHANT_PREF);
        Object transId = merchant.get("transId");
        // A missing transId, as before the first message, starts the trace at 0.
        int traceNo = transId == null ? 0 : (Integer) transId;
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("mti", mti);
        // 流水号超过六位时归零
        fields.put("F11", String.valueOf(traceNo > 999999 ? 0 : traceNo));
        fields.put("tID", String.valueOf(merchant.get("tID")));
        fields.put("merchId", String.valueOf(merchant.get("merchId")));
        // Because build saves F11 + 1, a stored 999999 is sent and 1000000 is saved; the next call
        // then sends 0 and saves 1.
        build(fields, merchant, "00", networkCode);
    }

    /**
     * 补上 60 域（批次号取自 merchant）后打包，并保存下一个流水号
     */
    private void build(Map<String, String> fields, Map<String, ?> merchant, String f60Type, String f60Code) {
        Object batchId = merchant.get("batchId");
        fields.put("F60.1", f60Type);
        // The batch number is six zero-padded digits, e.g. batchId 12 gives 000012; without a
        // batchId it is 000000.
        fields.put("F60.2", String.format(Locale.US, "%06d", batchId == null ? 0 : (Integer) batchId));
        fields.put("F60.3", f60Code);
        message = ISO8583Util.pack(fields);
        // The next trace is derived from the F11 just packed, so after purchase it follows
        // whatever trace the caller supplied.
        Map<String, Integer> next = Collections.singletonMap("transId", Integer.parseInt(fields.get("F11")) + 1);
        UtilForDataStorage.savePropertyBySharedPreferences(context, MERCHANT_PREF, next);
    }
}
