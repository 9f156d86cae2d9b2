/*
 * Converts loose collections of ids into Long lists and splits lists into batches of fixed size.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 列表工具
 */
public class ListUtils {

    /**
     * 把集合或数组里的id转为Long列表，空值和非数字跳过；null 返回空列表
     */
    public static List<Long> parseLongList(Object values) {
        List<Long> result = new ArrayList<>();
        Collection<?> items = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values) : null;
        if (items == null) {
            return result;
        }
        for (Object item : items) {
            if (item == null || StringUtils.isBlank(item.toString())) {
                continue;
            }
            try {
                // Numbers are truncated by longValue, so 3.9 becomes 3. Strings are trimmed, and
                // one too large for a long fails and is skipped. Example: ["1", " 2 ", null, "a",
                // 3L] gives [1, 2, 3].
                result.add(item instanceof Number ? ((Number) item).longValue() : Long.parseLong(item.toString().trim()));
            } catch (NumberFormatException e) {
                // 非数字的id忽略
            }
        }
        return result;
    }

    /**
     * 按顺序切分为每段最多 size 个元素的子列表
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return result;
        }
        // A size of zero or less is treated as 1.
        int step = Math.max(size, 1);
        for (int i = 0; i < list.size(); i += step) {
            // Each batch is a copy, so later changes to the input do not show through. Five items
            // with size 2 give [[a,b],[c,d],[e]].
            result.add(new ArrayList<>(list.subList(i, Math.min(i + step, list.size()))));
        }
        return result;
    }
}
