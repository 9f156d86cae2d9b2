/*
 * Card-wallet action. Its operate only stores the page's collection parameters, with indexPageId
 * filled in, as a JSON string through FpzsMainService before the wallet opens.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

/**
 * 微信卡包：用户在卡包中选的发票由卡包推送到页面（自定义事件 pushData / onMessage），保存后加入首页的已选
 */
public class WXCardOperateService extends AbstractOperateService {

    public WXCardOperateService(String controlKey, AbstractFormPlugin plugin) {
        super(controlKey, plugin);
    }

    /**
     * 打开卡包前记下页面的采集参数（带首页id），卡包推送来的发票据此加入首页的已选
     */
    @Override
    public void operate() {
        FpzsMainService.cacheCustomParam(plugin, JSON.toJSONString(getCustomParams()));
    }
}
