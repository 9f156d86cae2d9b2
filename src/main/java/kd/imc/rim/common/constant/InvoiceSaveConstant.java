package kd.imc.rim.common.constant;

/**
 * 发票保存参数
 */
public class InvoiceSaveConstant {

    /** 业务参数和发票报文中操作人id的键 */
    public static final String OPERATE_USER_ID = "operate_user_id";
}
