// Stand-in for the form platform's string kit.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    /** The text without any occurrence of the char. */
    public static String stripChar(String text, char c) {
        return text == null ? null : text.replace(String.valueOf(c), "");
    }
}
