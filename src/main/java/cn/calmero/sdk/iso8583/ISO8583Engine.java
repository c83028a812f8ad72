/*
 * getInstance returns a new engine on every call; the engine only holds the Context and passes it
 * to each ISO8583Controller it creates.
 */
package cn.calmero.sdk.iso8583;

import android.content.Context;

import cn.calmero.sdk.control.ISO8583Controller;

public class ISO8583Engine {
    private final Context context;

    private ISO8583Engine(Context context) {
        this.context = context;
    }

    public static ISO8583Engine getInstance(Context context) {
        return new ISO8583Engine(context);
    }

    public ISO8583Controller generateISO8583Controller() {
        return new ISO8583Controller(context);
    }
}
