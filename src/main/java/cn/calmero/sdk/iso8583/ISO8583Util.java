/*
 * Packs and unpacks ISO 8583 messages for the fields listed in FIELDS, and maps payment types to
 * payment ids, bank numbers and date ranges. pack walks FIELDS in order, joining composite values
 * (field 40 TLVs, field 60 subfields) through joinValue, setting bitmap bits and padding each
 * value. unpack reverses this by reading the bitmap, looking up each set field's layout with
 * findField and splitting composite values through splitValue. Both directions use the same map
 * keys, so unpack output can be fed back to pack, as chongZheng does.
 */
package cn.calmero.sdk.iso8583;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import cn.calmero.sdk.util.Utility;

import org.json.JSONObject;

/**
 * 8583 报文的打包、解包及支付类型相关的对照表
 */
public class ISO8583Util {
    private static final String TAG = "ISO8583Util";

    /**
     * Negative lengths mark variable fields; the absolute value is the number of length digits, 2
     * or 3.
     */
    private static final int LLVAR = -2;
    private static final int LLLVAR = -3;

    /**
     * 8583 的一个域：域号、长度（变长为 LLVAR/LLLVAR）、定长时是否左补 0（否则右补空格）、JSON 中的键
     */
    private static final class Field {
        final int number;
        final int length;
        final boolean numeric;
        final String key;

        Field(int number, int length, boolean numeric, String key) {
            this.number = number;
            this.length = length;
            this.numeric = numeric;
            this.key = key;
        }
    }

    /**
     * pack emits fields in this array's order, which must be ascending field number so that
     * unpack, reading fields 2 to 64 in turn, finds each one at the right offset.
     */
    private static final Field[] FIELDS = {
            new Field(2, LLVAR, true, "F02"), // 卡号
            new Field(3, 6, true, "F03"), // 处理码
            new Field(4, 12, true, "F04"), // 金额（分）
            new Field(11, 6, true, "F11"), // 流水号
            new Field(12, 6, true, "F12"), // 时间 hhmmss
            new Field(13, 4, true, "F13"), // 日期 MMdd
            new Field(39, 2, false, "resCode"), // 应答码
            new Field(40, LLLVAR, false, "F40_"), // TLV：tag(4) + LL + value，键为 F40_<tag>
            new Field(41, 8, false, "tID"), // 终端号
            new Field(42, 15, false, "merchId"), // 商户号
            new Field(60, LLLVAR, true, "F60."), // 60.1 n2、60.2 n6 批次号、60.3 n3、60.6 子交易类型（其余）
    };

    /**
     * 解析 8583 应答
     *
     * @param data8583 十六进制的 8583 报文
     * @return 各域（键见 FIELDS）及 mti；报文为空或无法解析时为空的 JSONObject
     */
    public static JSONObject convert8583(Context context, String data8583) {
        try {
            // hex2byte and unpack signal bad input with runtime exceptions: odd or non-hex text,
            // data that is too short, or a bit set for a field not in FIELDS. All of them are
            // caught below.
            return new JSONObject(unpack(Utility.hex2byte(data8583)));
        } catch (RuntimeException e) {
            Log.e(TAG, "unreadable 8583: " + e);
            return new JSONObject();
        }
    }

    /**
     * @param fields mti 及各域，键同 convert8583 的结果
     * @return 报文字节：MTI、8 字节位图、各域（ASCII）
     */
    public static byte[] pack(Map<String, String> fields) {
        byte[] bitmap = new byte[8];
        StringBuilder data = new StringBuilder();
        for (Field field : FIELDS) {
            String value = joinValue(field, fields);
            if (value == null) {
                continue;
            }
            // The limit is the fixed length, or 10^digits - 1 for variable fields: 99 for LLVAR
            // and 999 for LLLVAR.
            if (value.length() > (field.length < 0 ? (int) Math.pow(10, -field.length) - 1 : field.length)) {
                throw new IllegalArgumentException("field " + field.number + " too long: " + value);
            }
            // The bit for field n is bit (n-1) % 8 from the top of byte (n-1) / 8; e.g. field 2
            // sets 0x40 in byte 0 and field 60 sets 0x10 in byte 7.
            bitmap[(field.number - 1) / 8] |= 0x80 >> ((field.number - 1) % 8);
            if (field.length < 0) {
                // A variable value is prefixed with its length as 2 or 3 zero-padded digits, e.g.
                // a 16-digit card number becomes 16 followed by the digits.
                data.append(String.format(Locale.US, "%0" + -field.length + "d", value.length())).append(value);
            } else if (field.numeric) {
                // Numeric fixed fields are left-padded with zeros, e.g. amount 100 becomes
                // 000000000100.
                data.append(String.format(Locale.US, "%" + field.length + "s", value).replace(' ', '0'));
            } else {
                // Other fixed fields are right-padded with spaces, e.g. a 7-character terminal id
                // gains one trailing space.
                data.append(String.format(Locale.US, "%-" + field.length + "s", value));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exactly four bytes of mti are written; a shorter mti makes this write throw.
        out.write(fields.get("mti").getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(bitmap, 0, bitmap.length);
        byte[] body = data.toString().getBytes(StandardCharsets.US_ASCII);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * @param message pack 生成的报文字节
     * @return mti 及各域
     */
    public static Map<String, String> unpack(byte[] message) {
        // ISO-8859-1 maps every byte to one char, so string offsets equal byte offsets; data
        // starts at 12, after the 4-byte MTI and the 8-byte bitmap.
        String text = new String(message, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("mti", text.substring(0, 4));
        int position = 12;
        for (int number = 2; number <= 64; number++) {
            if ((message[4 + (number - 1) / 8] & (0x80 >> ((number - 1) % 8))) == 0) {
                continue;
            }
            Field field = findField(number);
            int length = field.length;
            if (length < 0) {
                length = Integer.parseInt(text.substring(position, position - field.length));
                // Subtracting the negative length advances past the 2 or 3 length digits just
                // read.
                position -= field.length;
            }
            String value = text.substring(position, position + length);
            position += length;
            // Trailing spaces are trimmed only from fixed non-numeric fields, which undoes the
            // right padding added by pack.
            splitValue(field, field.numeric || field.length < 0 ? value : value.replaceAll(" +$", ""), fields);
        }
        return fields;
    }

    private static Field findField(int number) {
        for (Field field : FIELDS) {
            if (field.number == number) {
                return field;
            }
        }
        throw new IllegalArgumentException("unknown field " + number);
    }

    private static String joinValue(Field field, Map<String, String> fields) {
        if (field.number == 40) {
            StringBuilder tlv = new StringBuilder();
            // The TreeMap sorts the keys, so TLVs are emitted in tag order whatever kind of map
            // the caller passed.
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(fields).entrySet()) {
                if (entry.getKey().startsWith(field.key) && entry.getValue() != null) {
                    String value = entry.getValue();
                    // Each entry becomes tag, 2-digit length, value: key F40_0001 with value AB
                    // yields 000102AB. splitValue reads exactly four tag characters, so only
                    // four-character tags round-trip.
                    tlv.append(entry.getKey().substring(field.key.length()))
                            .append(String.format(Locale.US, "%02d", value.length())).append(value);
                }
            }
            return tlv.length() == 0 ? null : tlv.toString();
        }
        if (field.number == 60) {
            // Field 60 is present only when F60.1 is set; build always sets F60.1, F60.2 and F60.3
            // together.
            if (fields.get("F60.1") == null) {
                return null;
            }
            String sub6 = fields.get("F60.6");
            // Fixed layout of 2 + 6 + 3 characters, then F60.6 as the rest, e.g. 22, 000012 and
            // 000 followed by the payment id.
            return fields.get("F60.1") + fields.get("F60.2") + fields.get("F60.3") + (sub6 == null ? "" : sub6);
        }
        return fields.get(field.key);
    }

    private static void splitValue(Field field, String value, Map<String, String> fields) {
        if (field.number == 40) {
            for (int i = 0; i < value.length(); ) {
                int length = Integer.parseInt(value.substring(i + 4, i + 6));
                fields.put(field.key + value.substring(i, i + 4), value.substring(i + 6, i + 6 + length));
                i += 6 + length;
            }
        } else if (field.number == 60) {
            fields.put("F60.1", value.substring(0, 2));
            fields.put("F60.2", value.substring(2, 8));
            fields.put("F60.3", value.substring(8, 11));
            // Anything after the first 11 characters is 60.6.
            if (value.length() > 11) {
                fields.put("F60.6", value.substring(11));
            }
        } else {
            fields.put(field.key, value);
        }
    }

    /**
     * @param batType 支付类型：1、2，3 为现金
     * @return 支付渠道号，未知类型为 null
     */
    public static String getPaymentIdByBatType(int batType) {
        // Types 1 to 3 give nine zeros followed by the digit, e.g. 3 gives 0000000003.
        return batType >= 1 && batType <= 3 ? "000000000" + batType : null;
    }

    /**
     * @param batType 支付类型
     * @return 开户行号，未知类型为 null
     */
    public static String getBrhByBatType(int batType) {
        return batType >= 1 && batType <= 3 ? "000" + batType : null;
    }

    /**
     * @param dateRange 0 今天，1 最近 7 天（含今天），2 本月至今
     * @return yyyyMMdd-yyyyMMdd，未知类型为 ""
     */
    public static String getDateRange(int dateRange) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar start = Calendar.getInstance();
        String today = format.format(start.getTime());
        if (dateRange == 1) {
            // Going back six days gives seven days including today; Calendar carries the change
            // into the previous month or year.
            start.add(Calendar.DAY_OF_MONTH, -6);
        } else if (dateRange == 2) {
            // This is day 1 of the current month, so on the first day of a month the range is just
            // today.
            start.set(Calendar.DAY_OF_MONTH, 1);
        } else if (dateRange != 0) {
            return "";
        }
        return format.format(start.getTime()) + "-" + today;
    }
}
