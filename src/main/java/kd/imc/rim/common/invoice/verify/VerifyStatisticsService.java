/*
 * Writes one rim_verify_statistics row per batch, on the VerifyStatisticsPool thread pool,
 * counting the invoices by errorLevel. The caller returns as soon as the task is handed to the
 * pool.
 */
package kd.imc.rim.common.invoice.verify;

import java.util.ArrayList;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 合规性校验的统计（rim_verify_statistics）：每批发票一行，各合规等级的张数
 */
public class VerifyStatisticsService {

    /**
     * 后台保存一批发票的校验统计：组织、用户（可为空），发票张数和合规等级 0~3 各自的张数（level_0…level_3）；跳过空项
     */
    public static void asyncSaveVerifyStatistics(JSONArray invoices, long orgId, String userId) {
        // The list is copied before it is handed to the background task, so later changes to the
        // caller's array do not alter the counts. A null input yields a row with total 0.
        JSONArray batch = new JSONArray(invoices == null ? new ArrayList<>() : new ArrayList<>(invoices));
        ThreadPools.executeOnce("VerifyStatisticsPool", () -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_verify_statistics");
            int total = 0;
            for (Object item : batch) {
                String level = item instanceof JSONObject ? ((JSONObject) item).getString("errorLevel") : null;
                // Only levels 0 to 3 count. For example, levels 3, 3, 0 and x give a total of 3,
                // with level_3 incremented twice and level_0 once.
                if (level != null && level.matches("[0-3]")) {
                    total++;
                    row.set("level_" + level, row.getInt("level_" + level) + 1);
                }
            }
            row.set("org", orgId);
            row.set("user", userId);
            row.set("total", total);
            row.set("create_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {row});
        });
    }
}
