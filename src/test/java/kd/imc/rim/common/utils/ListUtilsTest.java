/*
 * Checks that splitList keeps element order and leaves a shorter last batch. Also checks that
 * parseLongList accepts Object arrays and JSON arrays, converts numeric text and skips null and
 * empty entries.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

class ListUtilsTest {

    @Test
    void listsAreSplitInOrderIntoBatchesOfAtMostTheSize() {
        // Five elements with size 2 give [1,2], [3,4] and a final [5].
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)),
                ListUtils.splitList(Arrays.asList(1, 2, 3, 4, 5), 2));
    }

    @Test
    void idsAreReadFromArraysAndCollections() {
        List<Long> expected = Arrays.asList(7L, 8L);
        assertEquals(expected, ListUtils.parseLongList(new Object[] {7L, "8", null, ""}));
        assertEquals(expected, ListUtils.parseLongList(JSONArray.parseArray("[7,\"8\"]")));
        // Null input gives an empty list, not null.
        assertEquals(0, ListUtils.parseLongList(null).size());
    }
}
