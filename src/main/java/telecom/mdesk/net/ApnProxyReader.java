package telecom.mdesk.net;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ApnProxyReader {

    private static final Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Maps column name to string value for the first preferred-APN row, or returns an empty
     * immutable map when there is none or the query gives no cursor. The cursor is closed on every
     * path.
     */
    public static Map readApnProperties(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String orderBy = "name ASC";
        Cursor cur = resolver.query(APN_URI, null, null, null, orderBy);
        if (cur == null) {
            return Collections.emptyMap();
        }

        try {
            if (0 == cur.getCount()) {
                return Collections.emptyMap();
            }

            cur.moveToFirst();

            Map props = new HashMap(cur.getColumnCount());

            for (int x = 0, len = cur.getColumnCount(); x < len; x++) {
                props.put(cur.getColumnName(x), cur.getString(x));
            }
            return props;
        } finally {
            cur.close();
        }
    }

}
