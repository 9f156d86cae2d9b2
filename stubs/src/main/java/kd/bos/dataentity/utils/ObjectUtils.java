// Stand-in for the form platform's object helpers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    /** True for null, "", an empty collection, map or array. */
    public static boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj) || obj instanceof Collection && ((Collection<?>) obj).isEmpty()
                || obj instanceof Map && ((Map<?, ?>) obj).isEmpty() || obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
