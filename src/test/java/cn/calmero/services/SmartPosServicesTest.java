/*
 * Integration tests that start the Python platform stub from stubs/ on a free port before each
 * test, point smartpos.server at it, and drive SmartPosServices through login, sign-in, batch
 * upload, payments, reversals, listing and statistics. Results are checked through the returned
 * JSON, the merchant and savedTransData preferences, the CacheDB task table, and the order of the
 * messages SmartPosServices logs, read back through ShadowLog.
 */
package cn.calmero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.calmero.sdk.database.CacheDB;
import cn.calmero.sdk.util.UtilForDataStorage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of SmartPosServices against the platform replacement of stubs/, started afresh for every test.
 * The operator is the one in stubs/merchants.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPosServicesTest {
    private static final String MERCH_ID = "898310048990001";

    private Process platform;
    private Context context;
    private SmartPosServices services;

    @Before
    public void startPlatform() throws Exception {
        // freePort only finds a port that was free a moment ago; the stub then binds it.
        int port = freePort();
        platform = new ProcessBuilder("python3", "stubs/apmp_server.py", "--port", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub prints its first line, so no request is sent before the stub says
        // it is listening.
        String firstLine = new BufferedReader(new InputStreamReader(platform.getInputStream())).readLine();
        assertTrue("platform did not start: " + firstLine, firstLine != null && firstLine.contains("listening"));
        // NetEngine reads this property on every post, so setting it here, or changing it during a
        // test, redirects the next request.
        System.setProperty("smartpos.server", "http://localhost:" + port + "/");
        context = RuntimeEnvironment.getApplication();
        services = SmartPosServices.getInstance(context);
    }

    @After
    public void stopPlatform() throws Exception {
        platform.destroy();
        // waitFor makes sure the stub has exited before the next test starts another one.
        platform.waitFor();
    }

    @Test
    public void loginStoresMerchantAndRunsBatchUploadAndSignIn() {
        JSONObject result = services.login("01", "123456", MERCH_ID);

        assertEquals(0, result.optJSONArray("body").optJSONObject(0).optInt("responseCode"));
        Map<String, ?> merchant = prefs("merchant");
        assertEquals(MERCH_ID, merchant.get("merchId"));
        assertEquals("10000001", merchant.get("tID"));
        assertEquals(2, merchant.get("transId")); // traces 0 and 1 used by the 0320 and the 0800
        // logged returns the index of the first matching message, so comparing indexes checks that
        // the 0330 batch-upload answer was logged before the 0810 sign-in answer.
        int batchUpload = logged("\"mti\":\"0330\"", "\"resCode\":\"00\"");
        assertTrue(batchUpload >= 0);
        assertTrue(batchUpload < logged("\"mti\":\"0810\"", "\"resCode\":\"00\""));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() {
        JSONObject result = services.login("01", "654321", MERCH_ID);

        assertNotEquals(0, result.optJSONArray("body").optJSONObject(0).optInt("responseCode"));
        // A refused login must leave the merchant preferences empty.
        assertTrue(prefs("merchant").isEmpty());
    }

    @Test
    public void signinIsAnswered() {
        login();
        assertTrue(services.signin());
    }

    @Test
    public void transBatchIsAnswered() {
        login();
        assertTrue(services.transBatch());
    }

    @Test
    public void approvedPaymentIsListedAndWrittenBack() throws Exception {
        login();
        JSONObject result = services.batPay(1, "28000000001", 100);

        assertEquals(0, result.optInt("responseCode"));
        assertEquals("00", result.optString("resCode"));
        final String txnId = result.optString("txnId");
        assertFalse(txnId.isEmpty());
        // An approved payment leaves nothing in savedTransData, the store that the lost-payment
        // test watches for a pending reversal.
        assertTrue(prefs("savedTransData").isEmpty());
        assertEquals(100, record(txnId).optInt("transAmount"));
        // The write-back may finish after batPay returns, so the record and an empty CacheDB are
        // polled for up to about ten seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return record(txnId).optBoolean("writtenBack")
                        && CacheDB.getInstance(context).selectAllBatchStack().length() == 0;
            }
        });
    }

    @Test
    public void declinedPaymentIsReversedAndForgotten() {
        login();
        // An empty card number is expected to be declined, after which a 4000 reversal request is
        // logged and no record remains.
        JSONObject result = services.batPay(1, "", 100);

        assertEquals(1, result.optInt("responseCode"));
        assertTrue(logged("request body:", "\"transType\":\"4000\"") >= 0);
        assertTrue(prefs("savedTransData").isEmpty());
        assertEquals(0, records().optInt("total"));
    }

    @Test
    public void paymentLostToUnreachablePlatformIsReversedBeforeTheNext() throws Exception {
        login();
        String server = System.getProperty("smartpos.server");
        // This is the trace the lost payment will use, read before it is sent; the reversal must
        // carry it as oriTraceNo in six digits.
        int lostTrace = (Integer) prefs("merchant").get("transId");
        // With nothing listening on this port every post fails, so batPay gets the empty
        // JSONObject with no responseCode.
        System.setProperty("smartpos.server", "http://localhost:" + freePort() + "/");

        assertFalse(services.batPay(1, "28000000001", 100).has("responseCode"));
        Object lost = prefs("savedTransData").get("trans8583");
        assertFalse(services.batPay(1, "28000000001", 100).has("responseCode")); // its reversal fails too
        // The stored message is unchanged by the second attempt, so the first lost payment stays
        // pending for reversal.
        assertEquals(lost, prefs("savedTransData").get("trans8583"));

        System.setProperty("smartpos.server", server);
        JSONObject next = services.batPay(2, "28000000002", 300);
        assertEquals("00", next.optString("resCode"));
        int reversal = logged("request body:", String.format("\"oriTraceNo\":\"%06d\"", lostTrace));
        assertTrue(reversal >= 0);
        // Order check: the reversal for the lost trace must be logged before the next payment's
        // 1021 request for 300.
        assertTrue(reversal < logged("request body:", "\"transType\":\"1021\"", "\"transAmount\":300"));
        assertTrue(prefs("savedTransData").isEmpty());
    }

    @Test
    public void cashPayIsRecorded() {
        login();
        assertEquals(0, services.cashPay(250).optInt("responseCode"));

        JSONObject record = records().optJSONArray("data").optJSONObject(0);
        // Cash is type 3, for which ISO8583Util.getPaymentIdByBatType builds nine zeros followed
        // by 3.
        assertEquals("0000000003", record.optString("paymentId"));
        assertEquals(250, record.optInt("transAmount"));
    }

    @Test
    public void statisticCountsTodaysPayments() {
        login();
        services.batPay(1, "28000000001", 100);
        services.cashPay(250);

        JSONObject result = services.transStatistic(0);
        assertEquals(0, result.optInt("responseCode"));
        JSONObject data = result.optJSONObject("data");
        // Both payments of this test fall within today: 100 + 250 = 350.
        assertEquals(2, data.optInt("count"));
        assertEquals(350, data.optInt("amount"));
        assertEquals(2, data.optJSONArray("items").length());
    }

    @Test
    public void unknownDateRangeIsRefused() {
        login();
        // Range 9 lies outside the values 0 to 2 that ISO8583Util.getDateRange accepts.
        assertNotEquals(0, services.transStatistic(9).optInt("responseCode"));
    }

    @Test
    public void recordListHoldsEachPayment() {
        login();
        services.batPay(2, "28000000001", 100);
        services.batPay(2, "28000000002", 200);

        JSONObject list = records();
        assertEquals(0, list.optInt("responseCode"));
        assertEquals(2, list.optInt("total"));
        assertEquals(2, list.optJSONArray("data").length());
    }

    @Test
    public void writeBackLeftInCacheIsUploadedAfterSignin() throws Exception {
        login();
        services.cashPay(250);
        final String txnId = records().optJSONArray("data").optJSONObject(0).optString("txnId");
        final CacheDB cacheDB = CacheDB.getInstance(context);
        // A task left in the cache as if an earlier write-back had not been sent; its txnId points
        // at the cash payment just made.
        cacheDB.insertBatchTask(new JSONObject().put("pk_id", "left-over").put("action", "msc/txn/update").put("txnId", txnId));
        String server = System.getProperty("smartpos.server");
        // With the platform unreachable, the test waits until the write-back attempt logs the
        // empty JSONObject that NetEngine returns on failure.
        System.setProperty("smartpos.server", "http://localhost:" + freePort() + "/");
        services.signin();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logged("write back response:{}") >= 0;
            }
        });

        // Once the platform is reachable again, a second sign-in must upload the left-over task
        // and empty the cache.
        System.setProperty("smartpos.server", server);
        services.signin();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return record(txnId).optBoolean("writtenBack") && cacheDB.selectAllBatchStack().length() == 0;
            }
        });
    }

    private void login() {
        services.login("01", "123456", MERCH_ID);
    }

    private Map<String, ?> prefs(String name) {
        return UtilForDataStorage.readPropertyBySharedPreferences(context, name);
    }

    private JSONObject records() {
        // Lists only today's records, which covers every payment made during the test.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return services.getRecordList(today, today);
    }

    private JSONObject record(String txnId) {
        JSONArray data = records().optJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (txnId.equals(data.optJSONObject(i).optString("txnId"))) {
                return data.optJSONObject(i);
            }
        }
        // null when no record has that txnId.
        return null;
    }

    /** Index among the messages SmartPosServices logged of the first that holds all parts, or -1. */
    private static int logged(String... parts) {
        // Logs build up in ShadowLog for the whole test, so the indexes reflect the order across
        // every call made in it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmartPosServices");
        for (int i = 0; i < logs.size(); i++) {
            if (holdsAll(logs.get(i).msg, parts)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean holdsAll(String message, String... parts) {
        for (String part : parts) {
            if (!message.contains(part)) {
                return false;
            }
        }
        return true;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 checks 100 ms apart, about ten seconds, then a final check that fails the test
        // if the condition is still false.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port, and the socket closes right away so the port
        // can be taken by the stub or left with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
