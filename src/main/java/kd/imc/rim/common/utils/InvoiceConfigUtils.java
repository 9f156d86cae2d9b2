/*
 * Tells whether the current request's language is simplified Chinese, comparing the enum by
 * identity.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * 发票相关的环境配置
 */
public class InvoiceConfigUtils {

    /**
     * 当前用户的语言是否为简体中文
     */
    public static boolean isZhCn() {
        return Lang.zh_CN == RequestContext.get().getLang();
    }
}
