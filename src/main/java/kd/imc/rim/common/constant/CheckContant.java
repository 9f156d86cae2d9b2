/*
 * Supplies the check-status codes treated as success, as a new array on each call.
 */
package kd.imc.rim.common.constant;

/**
 * 查验状态
 */
public class CheckContant {

    /**
     * 查验成功的状态：1 查验成功、4 无需查验（扫描成功）
     */
    public static String[] getSuccessStatus() {
        return new String[] {"1", "4"};
    }
}
