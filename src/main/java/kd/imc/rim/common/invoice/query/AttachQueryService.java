/*
 * Tracks which attachments belong to a bill, in two places. The first is rows of
 * rim_attach_relation, with relation_type 1 for bills and 3 for invoices. The second is a cached
 * JSON list of attachment ids pushed to the bill, keyed by bill id, entity id and resource. Bill
 * lookups narrow by entity id and resource only when those are non-blank. getFpzsAttachIds merges
 * both sources and removeFpzsAttachCache trims both, while addFpzsAttach and the cache methods
 * each touch only one.
 */
package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 附件的关联（rim_attach_relation：attach_id、relation_id、relation_type 1 单据 / 3 发票，单据的还有 entity_id、resource），
 * 以及发票助手推送给单据的附件（按单据缓存）
 */
public class AttachQueryService {

    private static final String RELATION = "rim_attach_relation";

    private static final String BILL = "1";

    private static final String INVOICE = "3";

    private static final String PUSH_CACHE = "rim_fpzs_push_attach:";

    /**
     * 7 * 24 * 3600 = 604800, the number of seconds in seven days; every push-cache write uses it.
     */
    private static final int PUSH_TIMEOUT = 7 * 24 * 3600;

    /**
     * 保存单据的附件：单据的附件关联改为这些附件（行的 attachId）。没有单据（空或 "billId"）时不保存
     */
    public void addFpzsAttach(String billId, String entityId, String resource, JSONArray attachs) {
        if (StringUtils.isBlank(billId) || "billId".equals(billId)) {
            return;
        }
        // Existing relations are deleted first so the saved set replaces them rather than adding
        // to them, and an empty attachs list leaves the bill with none. With a blank entityId or
        // resource, the delete spans every entity or resource of that bill id.
        DeleteServiceHelper.delete(RELATION, billFilter(billId, entityId, resource));
        List<DynamicObject> relations = new ArrayList<>();
        for (String attachId : attachIds(attachs)) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
            relation.set("attach_id", attachId);
            relation.set("relation_id", billId);
            relation.set("relation_type", BILL);
            relation.set("entity_id", entityId);
            relation.set("resource", resource);
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * 记下推送给单据的附件（并入已记下的）
     */
    public void cacheFpzsPushAttachs(String billId, String entityId, String resource, JSONArray attachs) {
        // Read, merge, write back: ids already cached keep their place ahead of new ones, and
        // duplicates collapse.
        Set<String> ids = getFpzsPushAttachIds(billId, entityId, resource);
        ids.addAll(attachIds(attachs));
        CacheHelper.put(pushKey(billId, entityId, resource), JSON.toJSONString(ids), PUSH_TIMEOUT);
    }

    /**
     * 重设推送给单据的附件，null 时清空
     */
    public void cacheFpzsAttach(String billId, String entityId, String resource, JSONArray attachs) {
        // An empty but non-null array stores an empty list instead of removing the key.
        if (attachs == null) {
            CacheHelper.remove(pushKey(billId, entityId, resource));
        } else {
            CacheHelper.put(pushKey(billId, entityId, resource), JSON.toJSONString(attachIds(attachs)), PUSH_TIMEOUT);
        }
    }

    /**
     * 单据不再有这些附件：去掉推送的记录和单据的附件关联
     */
    public void removeFpzsAttachCache(String billId, String entityId, String resource, List<String> attachIds) {
        Set<String> ids = getFpzsPushAttachIds(billId, entityId, resource);
        // The cache is rewritten only when something was actually removed.
        if (ids.removeAll(attachIds)) {
            CacheHelper.put(pushKey(billId, entityId, resource), JSON.toJSONString(ids), PUSH_TIMEOUT);
        }
        QFilter[] filters = billFilter(billId, entityId, resource);
        // The bill filters are copied into a longer array so that attach_id can be added as one
        // more condition.
        QFilter[] withIds = new QFilter[filters.length + 1];
        System.arraycopy(filters, 0, withIds, 0, filters.length);
        withIds[filters.length] = new QFilter("attach_id", "in", attachIds);
        DeleteServiceHelper.delete(RELATION, withIds);
    }

    /**
     * 单据的附件id：附件关联和推送给单据的
     */
    public Set<String> getFpzsAttachIds(String billId, String entityId, String resource) {
        // Relation ids come first, then any pushed ids not already present, in insertion order.
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "attach_id", billFilter(billId, entityId, resource))) {
            ids.add(relation.getString("attach_id"));
        }
        ids.addAll(getFpzsPushAttachIds(billId, entityId, resource));
        return ids;
    }

    /**
     * 发票（序列号）关联的附件
     */
    public DynamicObject[] getAttachsByInvoiceSerialNo(String serialNo) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "attach_id", new QFilter[] {
                new QFilter("relation_id", "=", serialNo), new QFilter("relation_type", "=", INVOICE)})) {
            ids.add(relation.getString("attach_id"));
        }
        // An empty id list returns an empty array without running a load.
        return ids.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("rim_attach", "*", new QFilter("id", "in", ids).toArray());
    }

    private Set<String> getFpzsPushAttachIds(String billId, String entityId, String resource) {
        String json = CacheHelper.get(pushKey(billId, entityId, resource));
        // A missing or blank cache entry gives a fresh empty set, which callers may fill and write
        // back.
        return StringUtils.isBlank(json) ? new LinkedHashSet<>() : new LinkedHashSet<>(JSON.parseArray(json, String.class));
    }

    private static List<String> attachIds(JSONArray attachs) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; attachs != null && i < attachs.size(); i++) {
            JSONObject attach = attachs.getJSONObject(i);
            // attachId is preferred and id is used only when attachId is blank; items with neither
            // are skipped, and a null array gives an empty list.
            String id = StringUtils.defaultIfBlank(attach.getString("attachId"), attach.getString("id"));
            if (StringUtils.isNotBlank(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static QFilter[] billFilter(String billId, String entityId, String resource) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("relation_id", "=", billId));
        filters.add(new QFilter("relation_type", "=", BILL));
        if (StringUtils.isNotBlank(entityId)) {
            filters.add(new QFilter("entity_id", "=", entityId));
        }
        if (StringUtils.isNotBlank(resource)) {
            filters.add(new QFilter("resource", "=", resource));
        }
        return filters.toArray(new QFilter[0]);
    }

    private static String pushKey(String billId, String entityId, String resource) {
        // A null entityId or resource becomes an empty segment, giving the same key as an empty
        // string; bill 100 with no entity and resource R gives rim_fpzs_push_attach:100__R.
        return PUSH_CACHE + billId + "_" + StringUtils.defaultString(entityId) + "_" + StringUtils.defaultString(resource);
    }
}
