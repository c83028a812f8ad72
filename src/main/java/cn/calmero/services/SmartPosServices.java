/*
 * Sends a POS terminal's requests to a payment platform. Each request method builds a one-element
 * JSONArray body and adds a header: keyExchange for login, the SecureEngine session for everything
 * else. It then posts through NetEngine and unwraps the reply with getResponseData8583. Login
 * stores the merchant and terminal ids, then runs transBatch and signin, and signin starts a
 * background upload of cached write-back records. batPay builds ISO 8583 data through
 * ISO8583Controller and keeps a copy of each outgoing purchase in a preference store that
 * chongZheng reads; the copy is cleared only when the purchase succeeds or a chongZheng is
 * confirmed.
 */
package cn.calmero.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.calmero.sdk.control.ISO8583Controller;
import cn.calmero.sdk.database.CacheDB;
import cn.calmero.sdk.iso8583.ISO8583Engine;
import cn.calmero.sdk.iso8583.ISO8583Util;
import cn.calmero.sdk.net.NetEngine;
import cn.calmero.sdk.net.secure.SecureEngine;
import cn.calmero.sdk.util.DateUtil;
import cn.calmero.sdk.util.NetConnectionResponseUtils;
import cn.calmero.sdk.util.UtilForDataStorage;
import cn.calmero.sdk.util.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有网络请求均为POST、所有请求参数格式均为JSONArray
 * 例如：[{"action":"xxx","datetime":"xxxxxxx"}]
 */
public class SmartPosServices {
    private final String TAG = "SmartPosServices";

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static SmartPosServices instance;
    /**
     * Static and overwritten on every getInstance call, so all requests, including those on the
     * background threads, use the context passed most recently.
     */
    private static Context context;

    /**
     * 网络请求的公共参数
     */
    private final String REQ_ACTION_KEY = "action";

    /**
     * 登录请求参数
     */
    private final String REQ_PWD_KEY = "pwd";
    private final String REQ_PWD_LEN_KEY = "pwd_len";
    private final String REQ_IPOS_SN_KEY = "iposSn";
    private final String REQ_MERCH_ID_KEY = "merchId";
    private final String REQ_OPERATOR_KEY = "operator";

    /**
     * 发送8583请求公共参数
     */
    private final String REQ_TRANS_TYPE_KEY = "transType";
    private final String REQ_BATCH_NO_KEY = "batchNo";
    private final String REQ_TRACE_NO_KEY = "traceNo";
    private final String REQ_TRANS_TIME_KEY = "transTime";
    /**
     * Carries the hex 8583 message in the txn requests; chongZheng decodes the saved copy of it
     * with hex2byte.
     */
    private final String REQ_DATA_KEY = "data";

    /**
     * 支付时使用的参数
     */
    private final String REQ_PAYMENTID_KEY = "paymentId";
    private final String REQ_TRANS_AMOUNT_KEY = "transAmount";

    /**
     * Success value of the unwrapped responseCode; optInt returns 0 when the key is absent, so a
     * reply without responseCode also compares equal to it.
     */
    private final int RESPONSE_SUCCESS = 0;
    /**
     * Preference name for the last purchase's trans8583, data, subType, transDate and paymentId; a
     * non-empty trans8583 there means the purchase is still unconfirmed, and batPay will not send
     * another.
     */
    private final String PREF_SAVED_TRANS_DATA = "savedTransData";

    /**
     * Builds the instance only on the first call, but always replaces the static context, even
     * when the instance already exists.
     */
    public static SmartPosServices getInstance(Context ctx) {
        if (instance == null) {
            instance = new SmartPosServices();
        }
        context = ctx;
        return instance;
    }

/*************************************************************业务请求相关方法*************************************************************/
    /**
     * 登录
     *
     * @param userName 用户名
     * @param pwd      密码
     * @param merchId  商户号
     * @return responseBody(若请求成功 则包含body对象，body对象则包含merchId(商户号)、iposId(pos终端号)、aliasName(操作员)等信息)
     */
    public JSONObject login(String userName, String pwd, String merchId) {
        // Holds the raw post reply, and this raw reply is what login returns; the unwrapped data
        // is used only to decide whether the follow-up steps run.
        JSONObject loginResult = null; // responseBody
        SecureEngine secureEngine = SecureEngine.engineInstance();
        // Only the lower-cased MD5 string of the password is sent, behind a fixed prefix; the
        // plain password's length goes separately as pwd_len.
        String md5Pwd8583 = "_TDS_" + secureEngine.md5(pwd).toLowerCase();
        // 组装 request body
        JSONObject jsObjBody = new JSONObject();
        JSONArray jsArray = null; // request body
        try {
            jsObjBody.put(REQ_ACTION_KEY, "msc/user/login");
            jsObjBody.put(REQ_PWD_KEY, md5Pwd8583);
            jsObjBody.put(REQ_PWD_LEN_KEY, pwd.length());
            // A fixed serial is sent; the terminal id is taken from the reply's iposId instead.
            jsObjBody.put(REQ_IPOS_SN_KEY, "0000000000000000");
            jsObjBody.put(REQ_OPERATOR_KEY, userName);
            jsObjBody.put(REQ_MERCH_ID_KEY, merchId);
            jsArray = new JSONArray();
            jsArray.put(jsObjBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        // Login is the only request here that sends keyExchange instead of the session header.
        headerMap.put("keyExchange", SecureEngine.engineInstance().getKeyExchange());
        //send request and receive response
        loginResult = NetEngine.post(context, jsArray.toString(), headerMap);

        // parse response data to JSONObject
        JSONObject dataResult = NetConnectionResponseUtils.getResponseData8583(loginResult); // responseData
        Log.d(TAG, "login data result:" + dataResult);
        if (dataResult != null) {
            int responseCode = dataResult.optInt("responseCode");
            Log.d(TAG, "login resonse code:" + responseCode);
            // Order matters: the merchant data must be saved first, because transBatch and signin
            // build their bodies through getMerchDataFromPreference, which calls toString on the
            // saved merchId and tID. Neither of their results is checked here.
            if (responseCode == RESPONSE_SUCCESS) {
                // 保存返回的商户基本信息
                saveLoginAndMerchData(loginResult);
                // 签到相关操作
                transBatch();
                signin();
            }
        }
        // Returned whether or not login succeeded, so callers must inspect the body themselves;
        // when dataResult is null, none of the follow-up steps run.
        return loginResult;
    }

    /**
     * 签到----密钥交换
     *
     * @return true or false
     */
    public boolean signin() {
        boolean signInResult = false;

        // generate signin 8583
        ISO8583Engine iso8583Engine = ISO8583Engine.getInstance(context);
        // Each request gets a fresh controller; signin() loads it with the sign-in message, and
        // toString() gives the string placed in the data field.
        ISO8583Controller iso8583Controller = iso8583Engine.generateISO8583Controller();
        iso8583Controller.signin();
        String signIn8583 = iso8583Controller.toString();

        // obtain merchant id, terminal id, batch num and trace num from SharedPreference
        JSONObject merchData = getMerchDataFromPreference();

        // 组装 request body
        JSONObject jsObjBody = new JSONObject();
        JSONArray jsArray = null; // request body
        try {
            jsObjBody.put(REQ_ACTION_KEY, "msc/txn/request");
            // Sent with transType 8011 and a fixed paymentId; batch and trace numbers come from
            // the stored merchant data.
            jsObjBody.put(REQ_TRANS_TYPE_KEY, "8011");
            jsObjBody.put(REQ_BATCH_NO_KEY, merchData.optString("batchId"));
            jsObjBody.put(REQ_TRACE_NO_KEY, merchData.optString("transId"));
            jsObjBody.put(REQ_TRANS_TIME_KEY, DateUtil.getCurrentTime());
            jsObjBody.put(REQ_DATA_KEY, signIn8583);
            jsObjBody.put(REQ_PAYMENTID_KEY, "0000000002");
            jsArray = new JSONArray();
            jsArray.put(jsObjBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        // Every request after login sends this session value from SecureEngine.
        headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());

        //send request and receive response
        JSONObject signInJson = NetEngine.post(context, jsArray.toString(), headerMap);
        Log.d(TAG, signInJson.toString());

        // parse response data to JSONObject
        JSONObject responseBodyDataObj = NetConnectionResponseUtils.getResponseData8583(signInJson);
        // A true result needs an unwrapped data object and a converted 8583 reply whose resCode is
        // exactly 00; the wrapper's responseCode is not looked at.
        if (responseBodyDataObj != null) {
            // 调用8583库 parse response to converted 8583
            String signInResponse8583 = responseBodyDataObj.optString("data");
            JSONObject signinConverted8583 = ISO8583Util.convert8583(context, signInResponse8583);
            Log.d(TAG, signinConverted8583.toString());
            String resCode = signinConverted8583.optString("resCode");
            if (!TextUtils.isEmpty(resCode) && resCode.equals("00")) {
                signInResult = true;
            }
        }

        // 批量交易
        BatchTaskThread batchTaskThread = new BatchTaskThread();
        batchTaskThread.start();

        return signInResult;
    }

    /**
     * 交易批次上送
     *
     * @return true or false
     */
    public Boolean transBatch() {
        Boolean transBatchResult = false;

        // generate trans_batch 8583
        ISO8583Engine iso8583Engine = ISO8583Engine.getInstance(context);
        // Same request shape as signin, except that the controller is loaded with the batch
        // message and the transType is 8031.
        ISO8583Controller iso8583Controller = iso8583Engine.generateISO8583Controller();
        iso8583Controller.transBatch(); // 调用 8583 库 生成 APDU data
        String transBatch8583 = iso8583Controller.toString();

        // obtain merchant id, terminal id, batch num and trace num from SharedPreference
        JSONObject merchData = getMerchDataFromPreference();

        // 组装 request body
        JSONObject jsObjBody = new JSONObject();
        JSONArray jsArray = null; //request body
        try {
            jsObjBody.put(REQ_ACTION_KEY, "msc/txn/request");
            jsObjBody.put(REQ_TRANS_TYPE_KEY, "8031");
            jsObjBody.put(REQ_BATCH_NO_KEY, merchData.optString("batchId"));
            jsObjBody.put(REQ_TRACE_NO_KEY, merchData.optString("transId"));
            jsObjBody.put(REQ_TRANS_TIME_KEY, DateUtil.getCurrentTime());
            jsObjBody.put(REQ_DATA_KEY, transBatch8583);
            jsObjBody.put(REQ_PAYMENTID_KEY, "0000000002");
            jsArray = new JSONArray();
            jsArray.put(jsObjBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());

        //send request and receive response
        JSONObject tranBatchJson = NetEngine.post(context, jsArray.toString(), headerMap);
        Log.d(TAG, tranBatchJson.toString());

        // parse response data to JSONObject
        JSONObject responseBodyDataObj = NetConnectionResponseUtils.getResponseData8583(tranBatchJson);
        if (responseBodyDataObj != null) {
            // 调用 8583 库 parse response to converted 8583
            String tranBatchResponse8583 = responseBodyDataObj.optString("data");
            JSONObject transBatchConverted8583 = ISO8583Util.convert8583(context, tranBatchResponse8583);
            Log.d(TAG, transBatchConverted8583.toString());
            // Same rule as signin: only a converted resCode of 00 gives true, and an unwrapped
            // reply missing that key gives false.
            String resCode = transBatchConverted8583.optString("resCode");
            if (!TextUtils.isEmpty(resCode) && resCode.equals("00")) {
                transBatchResult = true;
            }
        }

        return transBatchResult;
    }

    /**
     * PBOC消费请求
     *
     * @param payType     支付类型
     * @param payAccount    付款码
     * @param transAmount 金额(单位：分)
     * @return 转换后的 8583 应答及 responseCode
     */
    public JSONObject batPay(int payType, String payAccount, Integer transAmount) {
        // 冲正操作，在发送消费请求之前，先发送冲正消息，以保证上一次请求已经结束
        chongZheng();
        // 冲正未成功时上一笔的冗余数据仍在，不发起新的消费，以免将其覆盖
        if (!TextUtils.isEmpty((String) UtilForDataStorage.readPropertyBySharedPreferences(context, PREF_SAVED_TRANS_DATA).get("trans8583"))) {
            // An empty object, with no responseCode key, tells the caller that no purchase was
            // sent because the saved copy of an earlier one is still there.
            return new JSONObject();
        }

        // obtain merchant id, terminal id, batch num and trace num from SharedPreference
        JSONObject merchData = getMerchDataFromPreference();

        // get payment Id by the specific paymentId
        String paymentId = ISO8583Util.getPaymentIdByBatType(payType);
        // get specific open branch No by the specific paymentId
        String openBrhNo = ISO8583Util.getBrhByBatType(payType);

        // payType selects both the paymentId and the open branch number through ISO8583Util; the
        // same paymentId is later saved for chongZheng.
        ISO8583Engine iso8583Engine = ISO8583Engine.getInstance(context);
        ISO8583Controller iso8583Controller = iso8583Engine.generateISO8583Controller();

        JSONObject jsonObject = new JSONObject();
        try {
            // F02 always gets this fixed card number; the customer's pay code goes in F40_6F21.
            jsonObject.put("F02", "9999999999999999");// card_no
            // The amount goes into F04 unchanged, in fen; for example 1250 means 12.50.
            jsonObject.put("F04", transAmount);// amount
            // F11 and the body's traceNo both come from the stored transId, so the two always
            // match.
            jsonObject.put("F11", merchData.optString("transId"));// trace_no
            jsonObject.put("F60.6", paymentId); // 子交易类型
            jsonObject.put("merchId", merchData.optString("merchId"));
            jsonObject.put("tID", merchData.optString("tID"));
            jsonObject.put("F40_6F20", openBrhNo); // 开户行号
            jsonObject.put("F40_6F21", payAccount); // 付款码
        } catch (Exception e) {
            e.printStackTrace();
        }
        // purchase() fills the controller from these fields, and the resulting hex string is both
        // sent and saved.
        iso8583Controller.purchase(jsonObject);
        String payData8583 = iso8583Controller.toString();

        // 冗余数据入库
        Map<String, Object> map = new HashMap<String, Object>();
        // Saved before the request goes out, so that if the reply is lost, the next batPay finds
        // trans8583 set and sends chongZheng for this purchase first.
        map.put("subType", "zhifuchongzheng");
        map.put("data", payData8583);
        map.put("trans8583", payData8583);
        map.put("transDate", "");
        map.put("paymentId", paymentId);
        UtilForDataStorage.savePropertyBySharedPreferences(context, PREF_SAVED_TRANS_DATA, map);

        // 组装 request body
        JSONObject jsObjBody = new JSONObject();
        JSONArray jsArray = null; //request body
        try {
            jsObjBody.put(REQ_ACTION_KEY, "msc/txn/request");
            // The purchase uses transType 1021; the amount is also sent in plain form beside the
            // 8583 data.
            jsObjBody.put(REQ_TRANS_TYPE_KEY, "1021");
            jsObjBody.put(REQ_BATCH_NO_KEY, merchData.optString("batchId"));
            jsObjBody.put(REQ_TRACE_NO_KEY, merchData.optString("transId"));
            jsObjBody.put(REQ_TRANS_TIME_KEY, DateUtil.getCurrentTime());
            jsObjBody.put(REQ_DATA_KEY, payData8583);
            jsObjBody.put(REQ_PAYMENTID_KEY, paymentId);
            jsObjBody.put(REQ_TRANS_AMOUNT_KEY, transAmount);

            jsArray = new JSONArray();
            jsArray.put(jsObjBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());
        Log.d(TAG, "request body:" + jsArray.toString());

        //send request and receive response
        JSONObject payJson = NetEngine.post(context, jsArray.toString(), headerMap);
        Log.d(TAG, payJson.toString());

        // parse response data to JSONObject
        JSONObject responseBodyDataObj = NetConnectionResponseUtils.getResponseData8583(payJson);
        // When the reply does not unwrap, an empty object is returned below and the saved copy
        // stays, leaving chongZheng to the next batPay.
        if (responseBodyDataObj != null) {
            String payResponse8583 = responseBodyDataObj.optString("data"); // 返回的 8583
            // txnId from the wrapper is copied into the write-back record below.
            String txnId = responseBodyDataObj.optString("txnId"); // 返回的流水号
            int responseCode = responseBodyDataObj.optInt("responseCode"); // 返回码
            JSONObject payConverted8583 = new JSONObject();
            // On success the saved copy is cleared before anything else. The reply is then
            // converted and tagged with txnId, a random pk_id and the update action, so it can be
            // posted as it stands and cached under pk_id until the platform answers.
            if (responseCode == RESPONSE_SUCCESS) {
                // 清空冗余
                UtilForDataStorage.clearPropertyBySharedPreferences(context, PREF_SAVED_TRANS_DATA);
                // 调用8583库 parse response to converted 8583
                payConverted8583 = ISO8583Util.convert8583(context, payResponse8583);
                Log.d(TAG, payConverted8583.toString());
                try {
                    payConverted8583.put("txnId", txnId);
                    // 批次上送 准备生成一条此消费记录的批次上送记录 保存到本地缓存池 等待上送
                    UUID uuid = UUID.randomUUID();
                    // pk_id is the key that writeBackSingleDataToAPMP uses to delete the cached
                    // record once posted.
                    payConverted8583.put("pk_id", uuid);
                    payConverted8583.put("action", "msc/txn/update");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 启动一条线程 将当前消费记录的批次上送记录提交 APMP
                SingleBatchTaskThread writeBackThread = new SingleBatchTaskThread(payConverted8583);
                // Runs on its own thread, so batPay returns without waiting for the write-back.
                writeBackThread.start();
            }else {
                // 冲正
                chongZheng();
            }
            try {
                // Every unwrapped reply returns with responseCode added; on failure it is the only
                // key, since the 8583 reply is not converted.
                payConverted8583.put("responseCode", responseCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return payConverted8583;
        }

        return new JSONObject();
    }

    /**
     * 交易统计
     *
     * @param dateRange 日期范围类型
     * @return 应答数据
     */
    public JSONObject transStatistic(int dateRange) {
        // Replaced by the unwrapped reply below, so this method returns null whenever
        // getResponseData8583 does.
        JSONObject statisticResult = new JSONObject();
        // dateRange is turned into the request string by ISO8583Util; this request uses no
        // merchant data and no 8583 message.
        String dateRangeStr = ISO8583Util.getDateRange(dateRange);

        // 组装 request body
        JSONObject jsObjBody = new JSONObject();
        JSONArray jsArray = null; //request body
        try {
            jsObjBody.put(REQ_ACTION_KEY, "msc/statistic/trans");
            jsObjBody.put("dateRange", dateRangeStr);
            jsArray = new JSONArray();
            jsArray.put(jsObjBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());
        Log.d(TAG, "request body:" + jsArray.toString());

        //send request and receive response
        JSONObject statisticsJson = NetEngine.post(context, jsArray.toString(), headerMap);
        Log.d(TAG, "post response:" + statisticsJson.toString());

        // parse response data to JSONObject
        statisticResult = NetConnectionResponseUtils.getResponseData8583(statisticsJson);
        // Success only adds a log line; the data is returned whatever its responseCode.
        if (statisticResult != null) {
            int responseCode = statisticResult.optInt("responseCode");
            if (responseCode == RESPONSE_SUCCESS) {
                Log.d(TAG, "body Data" + statisticResult.toString());
            }
        }
        return statisticResult;
    }

    /**
     * 现金收款
     *
     * @param transAmount 金额
     * @return 包含 responseCode 的结果
     */
    public JSONObject cashPay(int transAmount) {
        // Stays empty unless the reply unwraps, in which case it holds only responseCode.
        JSONObject cashPayResult = new JSONObject();
        // 组装 request body
        JSONObject jsObjBody = new JSONObject();
        // obtain merchant id, terminal id, batch num and trace num from SharedPreference
        JSONObject merchData = getMerchDataFromPreference();

        // get paymentId by the specific paymentId
        String paymentId = ISO8583Util.getPaymentIdByBatType(3);
        JSONArray jsArray = null; //request body
        try {
            // Cash uses getPaymentIdByBatType(3) and its own action. Unlike batPay, it sends no
            // 8583 data, saves nothing for chongZheng, and puts resCode 00 in the request itself.
            jsObjBody.put(REQ_ACTION_KEY, "txn/91"); // 现金接口
            jsObjBody.put(REQ_TRANS_TYPE_KEY, "1021");
            jsObjBody.put(REQ_BATCH_NO_KEY, merchData.optString("batchId"));
            jsObjBody.put(REQ_TRACE_NO_KEY, merchData.optString("transId"));
            jsObjBody.put(REQ_TRANS_TIME_KEY, DateUtil.getCurrentTime());
            jsObjBody.put(REQ_PAYMENTID_KEY, paymentId);
            jsObjBody.put(REQ_TRANS_AMOUNT_KEY, transAmount);
            jsObjBody.put("resCode", "00"); // "00" 代表成功

            jsArray = new JSONArray();
            jsArray.put(jsObjBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());
        Log.d(TAG, "request body:" + jsArray.toString());

        //send request and receive response
        JSONObject cashPayJson = NetEngine.post(context, jsArray.toString(), headerMap);
        Log.d(TAG, cashPayJson.toString());

        // parse response data to JSONObject
        JSONObject responseBodyDataObj = NetConnectionResponseUtils.getResponseData8583(cashPayJson);
        if (responseBodyDataObj != null) {
            int responseCode = responseBodyDataObj.optInt("responseCode"); // 返回码
            try {
                cashPayResult.put("responseCode", responseCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cashPayResult;
    }

    /**
     * 冲正
     *
     * @return 冲正是否成功
     */
    private boolean chongZheng() {
        // True only when the platform's responseCode is 0 and the converted resCode is 00; batPay
        // ignores this value and checks the saved store instead.
        boolean chongZhengResult = false;
        Map<String, ?> map = UtilForDataStorage.readPropertyBySharedPreferences(context, PREF_SAVED_TRANS_DATA);
        String payData8583;
        if (map != null) {
            payData8583 = (String) map.get("trans8583");
            // Nothing is sent when no purchase copy is saved, for example after a successful
            // batPay has cleared it.
            if (!TextUtils.isEmpty(payData8583)) {
                String paymentId = (String) map.get("paymentId");
                ISO8583Engine iso8583Engine = ISO8583Engine.getInstance(context);
                ISO8583Controller iso8583Controller = iso8583Engine.generateISO8583Controller();
                JSONObject chongZhengObj = new JSONObject();
                try {
                    chongZhengObj.put("transDate", map.get("transDate"));
                    chongZhengObj.put("subType", map.get("subType"));
                    chongZhengObj.put("paymentId", paymentId);
                    // The saved hex string is decoded to bytes and given to the controller, with
                    // the saved transDate, subType and paymentId, to build the chongZheng message.
                    iso8583Controller.chongZheng(Utility.hex2byte(payData8583), chongZhengObj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                String chongZheng8583Str = iso8583Controller.toString();

                JSONObject jsObjBody = new JSONObject();
                JSONObject merchData = getMerchDataFromPreference();
                JSONArray jsArray = null; //request body
                try {
                    // Read only after the controller has been loaded by chongZheng(); the body
                    // sends them as oriBatchNo, oriTraceNo and oriTransTime next to the current
                    // batch and trace numbers.
                    String oriBatchNo = iso8583Controller.getOriBatchNum();
                    String oriTraceNo = iso8583Controller.getOriTraceNum();
                    String oriTransTime = iso8583Controller.getOriTransTime();
                    jsObjBody.put(REQ_ACTION_KEY, "msc/txn/request");

                    // transType 4000, with the same paymentId the purchase was sent with.
                    jsObjBody.put(REQ_TRANS_TYPE_KEY, "4000");
                    jsObjBody.put(REQ_BATCH_NO_KEY, merchData.optString("batchId"));
                    jsObjBody.put(REQ_TRACE_NO_KEY, merchData.optString("transId"));
                    jsObjBody.put(REQ_TRANS_TIME_KEY, DateUtil.getCurrentTime());
                    jsObjBody.put(REQ_PAYMENTID_KEY, paymentId);
                    jsObjBody.put("oriBatchNo", oriBatchNo);
                    jsObjBody.put("oriTraceNo", oriTraceNo);
                    jsObjBody.put("oriTransTime", oriTransTime);
                    jsObjBody.put(REQ_DATA_KEY, chongZheng8583Str);

                    jsArray = new JSONArray();
                    jsArray.put(jsObjBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 添加 head 信息
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());
                Log.d(TAG, "request body:" + jsArray.toString());

                //send request and receive response
                JSONObject chongZhengPayJson = NetEngine.post(context, jsArray.toString(), headerMap);
                Log.d(TAG, chongZhengPayJson.toString());

                // parse response data to JSONObject
                JSONObject responseBodyDataObj = NetConnectionResponseUtils.getResponseData8583(chongZhengPayJson);
                if (responseBodyDataObj != null) {
                    String payResponse8583 = responseBodyDataObj.optString("data"); // 返回的 8583
                    int responseCode = responseBodyDataObj.optInt("responseCode"); // 返回码
                    // If either check fails the saved copy stays, so batPay runs chongZheng again
                    // on its next call and sends no purchase until the store is cleared.
                    if (responseCode == RESPONSE_SUCCESS) {
                        // 调用 8583 库 parse response to converted 8583
                        JSONObject chongZhengConverted8583 = ISO8583Util.convert8583(context, payResponse8583);
                        Log.d(TAG, chongZhengConverted8583.toString());

                        String resCode = chongZhengConverted8583.optString("resCode");
                        if (!TextUtils.isEmpty(resCode) && resCode.equals("00")) {
                            chongZhengResult = true;
                            // 清空冗余
                            UtilForDataStorage.clearPropertyBySharedPreferences(context, PREF_SAVED_TRANS_DATA);
                        }
                    }
                }
            }
        }

        return chongZhengResult;

    }

/*************************************************************保存、获取商户相关方法*************************************************************/

    private void saveLoginAndMerchData(JSONObject dataJson) {
        // Only the first body element is read; a reply without a body array throws JSONException,
        // which is caught before anything is saved.
        if (dataJson != null) {
            try {
                JSONArray bodyArray = dataJson.getJSONArray("body");
                if (bodyArray != null && bodyArray.length() > 0) {
                    JSONObject bodyJson = bodyArray.getJSONObject(0);
                    Log.d(TAG, "bodyJson:" + bodyJson.toString());
                    Map<String, Object> newMerchantMap = new HashMap<String, Object>(); // 将商户基本信息存入 SharedPreference
                    newMerchantMap.put("merchId", bodyJson.optString("merchId")); // merchant_id
                    // Reply keys are renamed to the ones getMerchDataFromPreference reads: iposId
                    // becomes tID, and aliasName becomes operator.
                    newMerchantMap.put("tID", bodyJson.optString("iposId")); // terminal_id
                    newMerchantMap.put("operator", bodyJson.optString("aliasName")); // operator

                    UtilForDataStorage.savePropertyBySharedPreferences(context, "merchant", newMerchantMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds merchId, tID, batchId and transId from the merchant preference. merchId and tID must
     * be present because toString is called on them, while missing counters default to 0, as they
     * do right after the login save.
     */
    private JSONObject getMerchDataFromPreference() {
        int transId = 0; // 流水号
        int batchId = 0; // 批次号
        Map<String, ?> map = UtilForDataStorage.readPropertyBySharedPreferences(context, "merchant");
        String mId = map.get("merchId").toString(); //商户号
        String tID = map.get("tID").toString(); // 终端号

        if (map.get("transId") == null) {
            transId = 0;
        } else {
            // Stored counters must be Integers for this cast to succeed.
            transId = (Integer) map.get("transId");
        }

        if (map.get("batchId") == null) {
            batchId = 0;
        } else {
            batchId = (Integer) map.get("batchId");
        }

        // 流水号超过六位时归零
        if (transId > 999999) {
            transId = 0;
        }

        JSONObject merchPreference = new JSONObject();
        try {
            merchPreference.put("merchId", mId);
            merchPreference.put("tID", tID);
            merchPreference.put("batchId", batchId);
            merchPreference.put("transId", transId);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return merchPreference;
    }

/*************************************************************查询相关方法*************************************************************/

    /**
     * 查询交易记录
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 应答数据
     */
    public JSONObject getRecordList(String startDate, String endDate) {
        // Ends up as the unwrapped reply, so it may be null.
        JSONObject recordList = null;
        // 组装 request body
        JSONObject jsObjBody = new JSONObject();
        JSONArray jsArray = null; // request body
        try {
            jsObjBody.put(REQ_ACTION_KEY, "msc/txn/page/query");
            // A single page of size 999999 asks for every record in the range in one reply.
            jsObjBody.put("pageNo", "1");
            jsObjBody.put("pageSize", "999999");
            // The time-of-day suffixes widen the two day values to run from the first second of
            // startDate to the last second of endDate.
            jsObjBody.put("startDate", startDate + "000000");
            jsObjBody.put("endDate", endDate + "235959");
            jsArray = new JSONArray();
            jsArray.put(jsObjBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());
        Log.d(TAG, "request body:" + jsArray.toString());

        //send request and receive response
        JSONObject queryRecordJson = NetEngine.post(context, jsArray.toString(), headerMap);
        Log.d(TAG, queryRecordJson.toString());

        // parse response data to JSONObject
        recordList = NetConnectionResponseUtils.getResponseData8583(queryRecordJson);
        if (recordList != null) {
            Log.d(TAG, "record List:" + recordList.toString());
        }
        return recordList;
    }

/*************************************************************冗余、批量上送相关方法*************************************************************/

    /**
     * 网络通畅情况下 一条一条的 上送 单条批次数据
     */
    class SingleBatchTaskThread extends Thread {
        /**
         * The record to post, which from batPay already carries action, pk_id and txnId.
         */
        private JSONObject writeBackData;

        public SingleBatchTaskThread(JSONObject writeBackData) {
            this.writeBackData = writeBackData;
        }

        @Override
        public void run() {
            // Does the post off the caller's thread; nothing waits for it or reads its outcome.
            writeBackSingleDataToAPMP(this.writeBackData);
        }
    }

    /**
     * Caches the record, posts it as a one-element array, and deletes it from the cache by pk_id
     * only when the reply unwraps to a data object; a failed post leaves it cached for
     * writeBackLocalDataToAPMP.
     */
    private void writeBackSingleDataToAPMP(JSONObject writeBackData) {
        CacheDB cacheDB = CacheDB.getInstance(context);
        //先向本地缓存池报道
        cacheDB.insertBatchTask(writeBackData);
        // The record itself is the request item, so the action it carries is the one sent.
        JSONArray jsArray = new JSONArray();
        jsArray.put(writeBackData);

        // 添加 head 信息
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("session", SecureEngine.engineInstance().getSecureInfo().getSession());

        //send request and receive response
        JSONObject writeBackJson = NetEngine.post(context, jsArray.toString(), headerMap);
        Log.d(TAG, "write back response:" + writeBackJson.toString());
        // parse response data to JSONObject
        JSONObject writeBackResponseBodyDataObj = NetConnectionResponseUtils.getResponseData8583(writeBackJson);
        if (writeBackResponseBodyDataObj != null) {
            String writeBackResponse8583 = writeBackResponseBodyDataObj.optString("data");
            Log.d(TAG, writeBackResponse8583);
            // 平台已应答，从本地缓存中删除该条数据；未应答则留待下次上送
            cacheDB.deleteBatchTaskByPKId(writeBackData.optString("pk_id"));
        }
    }

    /**
     * 网络通畅情况下 一次 性 上送 所有 批次数据
     */
    class BatchTaskThread extends Thread {
        @Override
        public void run() {
            // Started by signin; uploads every cached record, one after another, on this single
            // thread.
            writeBackLocalDataToAPMP();
        }
    }

    /**
     * Posts the cached records one at a time in array order through writeBackSingleDataToAPMP; an
     * item that cannot be read as an object is skipped and the loop goes on.
     */
    private void writeBackLocalDataToAPMP() {
        CacheDB cacheDB = CacheDB.getInstance(context);
        JSONArray jsArray = cacheDB.selectAllBatchStack();
        // A null result from the cache means there is nothing to upload.
        if (jsArray != null) {
            for (int i = 0; i < jsArray.length(); i++) {
                try {
                    JSONObject jsObj = jsArray.getJSONObject(i);
                    writeBackSingleDataToAPMP(jsObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
