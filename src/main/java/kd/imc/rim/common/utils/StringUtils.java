package kd.imc.rim.common.utils;

/**
 * 字符串工具：沿用 commons-lang3 的判空、比较方法
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
