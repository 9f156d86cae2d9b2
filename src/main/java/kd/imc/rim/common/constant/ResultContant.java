/*
 * Builds and checks interface results shaped as {errcode, description}, where 0000 means success
 * and the success description is a localized resource.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接口结果：{errcode, description}，errcode 为 "0000" 时成功
 */
public class ResultContant {

    private static final String SUCCESS = "0000";

    /**
     * 结果不为空且 errcode 为成功码
     */
    public static boolean isSuccess(JSONObject result) {
        return result != null && SUCCESS.equals(result.getString("errcode"));
    }

    /**
     * Nothing is validated here: any errcode other than 0000, including null, makes isSuccess
     * return false.
     */
    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description", description);
        return result;
    }

    /**
     * 新的成功结果，调用方可再加入其它键
     */
    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(SUCCESS, ResManager.loadKDString("成功", "ResultContant_0", "imc-rim-common"));
    }
}
