/*
 * Writes fixed client headers, device details and two timestamp-encoded values to any HeaderSink.
 */
package telecom.mdesk.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 通用头
 */
public final class RequestHeaders {

    public static interface HeaderSink {
        void setHeader(String name, String value);

        void addHeader(String name, String value);

    }

    /**
     * User-Agent is set, replacing any earlier value, while every other header is appended.
     */
    public static void addDeviceHeaders(Context ctx, HeaderSink request) {

        TelephonyManager telephonyManager =
            (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        request.setHeader("User-Agent", "eLauncher");
        request.addHeader("TUser-Agent", "CTLauncher/ThirdPartSdk1.0");

        request.addHeader("Phone-Model", android.os.Build.MODEL);

        request.addHeader("Android-Release", android.os.Build.VERSION.RELEASE);

        request.addHeader("Api-Level", String.valueOf(android.os.Build.VERSION.SDK_INT));

        // A null or empty subscriber id means no IMSI header is sent at all.
        String imsi = telephonyManager.getSubscriberId();
        if (!TextUtils.isEmpty(imsi)) {
            imsi = TimestampEncryptor.encryptWithTimestamp(imsi);
            request.addHeader("IMSI", imsi);
        }

        // MSN carries a fresh random float such as "0.4137" plus the timestamp, encoded, so it
        // differs on each call.
        String deviceToken = String.valueOf(random.nextFloat());
        deviceToken = TimestampEncryptor.encryptWithTimestamp(deviceToken);
        request.addHeader("MSN", deviceToken);

        request.addHeader("TVersion", "12");

    }
    /**
     * One SecureRandom shared by all calls.
     */
    private static Random random = new SecureRandom();
}
