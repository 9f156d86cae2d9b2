/*
 * Finds out whether a view sits anywhere under the mobile home page by walking up its parent
 * chain.
 */
package kd.imc.rim.common.utils;

import kd.bos.form.IFormView;

/**
 * 移动端首页（rim_mobile_index）
 */
public class MobileIndexMinUtils {

    private static final String MOBILE_INDEX = "rim_mobile_index";

    /**
     * 页面是否从移动端首页打开：返回其上层中的首页页面，不是时返回 null
     */
    public static Object mobileIndex(IFormView view) {
        // Only the ancestors are tested, nearest first, never the view itself; a null view gives
        // null.
        for (IFormView parent = view == null ? null : view.getParentView(); parent != null; parent = parent.getParentView()) {
            if (MOBILE_INDEX.equals(parent.getFormShowParameter().getFormId())) {
                return parent;
            }
        }
        return null;
    }
}
