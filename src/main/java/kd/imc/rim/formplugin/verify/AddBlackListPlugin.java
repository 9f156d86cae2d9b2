/*
 * Backs a dialog where a company name is entered: the OK button checks that the name is not empty,
 * hands it back to the opening form and closes the dialog. A separate custom event stores a name
 * taken from JSON arguments in the page cache.
 */
package kd.imc.rim.formplugin.verify;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 手工添加黑名单
 *
 */
public class AddBlackListPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {

	}

	@Override
	public void click(EventObject evt) {
		String companyName = (String) getModel().getValue("company");
		// isEmpty rejects only null and "", so a name made of spaces still passes.
		if (StringUtils.isEmpty(companyName)) {
			getView().showErrorNotification(ResManager.loadKDString("企业名称不能为空", "AddBlackListPlugin_0", "imc-rim-formplugin", new Object[0]));
			return;
		}
		getView().returnDataToParent(companyName);
		getView().close();
	}

	@Override
	public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        // A switch on a null String throws NullPointerException, so null event names are dropped
        // here.
        if (eventName == null) {
            return;
        }
        switch (eventName) {
            case "queryTitle":
                break;
            case "updateBuyerTaxNo":
                // The args must be a JSON object; a missing "name" key caches null.
                JSONObject jsonObject = JSONObject.parseObject(args);
                this.getPageCache().put("cacheBuyerName", jsonObject.getString("name"));
                break;
            default:
        }
    }
}
