package cn.calmero.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A caller of SmartPosServices, run by hand against the platform replacement (see README):
 * Robolectric only hands it a Context, and Log is shown on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPosServicesExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        SmartPosServices services = SmartPosServices.getInstance(RuntimeEnvironment.getApplication());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

        System.out.println("login: " + services.login("01", "123456", "898310048990001"));
        System.out.println("batPay: " + services.batPay(1, "28000000001", 100));
        System.out.println("cashPay: " + services.cashPay(250));
        System.out.println("getRecordList: " + services.getRecordList(today, today));
        System.out.println("transStatistic: " + services.transStatistic(0));
    }
}
