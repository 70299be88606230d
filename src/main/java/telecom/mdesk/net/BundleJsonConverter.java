/*
 * Converts an Android Bundle into a JSONObject for request bodies.
 */
package telecom.mdesk.net;

import android.os.Bundle;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bundle与json转化
 */
public final class BundleJsonConverter {

    /**
     * Fills parent (a new object when null) key by key: nested Bundles recurse into nested
     * objects, null becomes JSON null, and every other value is stored as its toString text, so an
     * int 5 becomes "5".
     */
    public static JSONObject toJson(JSONObject parent, Bundle bundle) throws JSONException {
        if (parent == null) {
            parent = new JSONObject();
        }

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object obj = bundle.get(key);
            if (obj == null)
                parent.put(key, JSONObject.NULL);
            else if (obj instanceof Bundle) {
                parent.put(key, toJson(null, (Bundle) obj));
            } else
                parent.put(key, obj.toString());
        }

        return parent;
    }
}
