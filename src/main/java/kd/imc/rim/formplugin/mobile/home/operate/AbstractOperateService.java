/*
 * Base for mobile home-page actions and keeper of the home page's selection, which lives in the
 * home page's page cache as three JSON strings rather than in any form field. Actions find the
 * home page through the indexPageId collection parameter, which getCustomParams fills with the
 * current page id when it is absent. Pages opened from the home page and the home page itself
 * therefore share one selection. addSelected merges into it, getSelected and getSelectedAttachIds
 * read it back, and refreshSelectedInfo turns it into the count-and-total label.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 移动端首页的操作。首页已选的发票和附件记在首页的页面缓存中：selected_invoice（发票id → 价税合计）、
 * selected_currency（发票id → 币别id）、selected_attach（附件id）
 */
public abstract class AbstractOperateService {

    static final String SELECTED_INVOICE = "selected_invoice";

    static final String SELECTED_CURRENCY = "selected_currency";

    static final String SELECTED_ATTACH = "selected_attach";

    protected final String operateKey;

    protected final AbstractFormPlugin plugin;

    protected AbstractOperateService(String operateKey, AbstractFormPlugin plugin) {
        this.operateKey = operateKey;
        this.plugin = plugin;
    }

    /**
     * 操作键对应的操作：push_pc 把已选的带回上级页面；其余为 null
     */
    public static AbstractOperateService newInstance(String operateKey, AbstractFormPlugin plugin) {
        // Any key other than "push_pc", null included, gives null.
        return "push_pc".equals(operateKey) ? new PushPcOperateService(operateKey, plugin) : null;
    }

    public abstract void operate();

    /**
     * 页面的采集参数；没有首页id indexPageId 时，页面自身即首页
     */
    public Map<String, Object> getCustomParams() {
        Map<String, Object> params = FpzsMainService.getCustomParam(plugin);
        // Missing and blank values are treated alike, so a page opened with an empty indexPageId
        // also becomes its own home page.
        if (params.get("indexPageId") == null || StringUtils.isBlank(params.get("indexPageId").toString())) {
            params.put("indexPageId", plugin.getView().getPageId());
        }
        return params;
    }

    /**
     * 把发票（id → 金额）、其币别和附件加入首页的已选，已选的不重复
     */
    public static synchronized void addSelected(String indexPageId, Map<Long, BigDecimal> invoiceAmounts, List<Long> attachIds,
            Map<Long, Long> currencyIds) {
        // With no home page to write to, the call does nothing and the given maps are not read.
        if (StringUtils.isBlank(indexPageId)) {
            return;
        }
        IPageCache cache = new PageCache(indexPageId);
        JSONObject invoices = getSelected(indexPageId, SELECTED_INVOICE);
        // Ids are stored as string keys because JSON object keys are strings; an id that is
        // already selected keeps one entry, and its amount is replaced by the new one.
        invoiceAmounts.forEach((id, amount) -> invoices.put(String.valueOf(id), amount));
        JSONObject currencies = getSelected(indexPageId, SELECTED_CURRENCY);
        currencyIds.forEach((id, currency) -> currencies.put(String.valueOf(id), currency));
        // The LinkedHashSet keeps earlier ids first and drops repeats, so cached [5, 7] plus [7,
        // 9] is saved as [5, 7, 9].
        Set<Long> attaches = new LinkedHashSet<>(getSelectedAttachIds(indexPageId));
        attaches.addAll(attachIds);
        // All three entries are read before any is written, and the method is static synchronized,
        // so two merges in this process cannot interleave their reads and writes.
        cache.put(SELECTED_INVOICE, invoices.toJSONString());
        cache.put(SELECTED_CURRENCY, currencies.toJSONString());
        cache.put(SELECTED_ATTACH, JSON.toJSONString(attaches));
    }

    static JSONObject getSelected(String indexPageId, String key) {
        String json = new PageCache(indexPageId).get(key);
        // A blank entry yields a new JSONObject created with ordered set to true, so its keys keep
        // insertion order.
        return StringUtils.isBlank(json) ? new JSONObject(true) : JSON.parseObject(json);
    }

    static List<Long> getSelectedAttachIds(String indexPageId) {
        String json = new PageCache(indexPageId).get(SELECTED_ATTACH);
        // A missing entry is read as "[]", giving an empty list instead of null.
        return JSON.parseArray(StringUtils.defaultIfBlank(json, "[]"), Long.class);
    }

    /**
     * 在页面上刷新首页已选的张数和合计金额（selected_info）；mode 为 close 时关闭等待卡包的加载提示
     */
    public void refreshSelectedInfo(String mode) {
        JSONObject invoices = getSelected((String) getCustomParams().get("indexPageId"), SELECTED_INVOICE);
        BigDecimal total = BigDecimal.ZERO;
        for (Object amount : invoices.values()) {
            // Amounts come back from JSON as numbers or strings, so each one is converted before
            // it is added; 100 and 50.5 give a total of 150.5 and a count of 2.
            total = total.add(BigDecimalUtil.transDecimal(amount));
        }
        Map<String, Object> text = new HashMap<>(2);
        text.put("text", new LocaleString(String.format(ResManager.loadKDString("已选 %1$s 张发票，合计 %2$s 元",
                "AbstractOperateService_0", "imc-rim-formplugin"), invoices.size(), BigDecimalUtil.format(total))));
        plugin.getView().updateControlMetadata("selected_info", text);
        if ("close".equals(mode)) {
            plugin.getView().hideLoading();
        }
    }
}
