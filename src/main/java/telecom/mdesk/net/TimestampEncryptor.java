/*
 * Tags a value with the current local time and encodes it.
 */
package telecom.mdesk.net;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TimestampEncryptor {

    /**
     * 信息后拼接“ + ”与当前时间（格式yyyyMMddHHmmss），再进行Base64编码
     *
     * info为null时返回null，编码失败时返回空串
     */
    public static String encryptWithTimestamp(String info) {
        if (info == null) {
            return null;
        }
        String rtv = "";
        // The quoted ' + ' is literal text, so the suffix is " + " followed by 14 digits of local
        // time.
        String tmstp = new SimpleDateFormat("' + 'yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        info += tmstp;
        try {
            rtv = Base64Coder.encodeToString(info.getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
        }
        return rtv;
    }
    /**
     * Length of that suffix: 19 pattern characters minus the two quote marks gives 17, i.e. 3 for
     * " + " plus 14 digits.
     */
    private static int timestampLength = "' + 'yyyyMMddHHmmss".length() - 2;
}
