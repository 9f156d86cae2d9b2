/*
 * Runs a dialog that assigns one login account to each tax number and makes sure each chosen
 * account is logged in before the dialog returns. At creation the custom parameters taxNoInfos and
 * accountMap are read. Every account found becomes an option in the account combo, and each key of
 * taxNoInfos becomes one entry row. accountMap is kept in the page cache so that later account
 * changes can look up that account's details. The field receiveloginstatus holds "1" or "0" for
 * each row; it decides whether the row's login button is enabled and whether the choose button may
 * return a tax-number-to-account map to the parent.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * @Description 选择数电账号
 */

public class ChooseEAccountPlugin extends AbstractFormPlugin {

    /**
     * Key shared by the grid control and the model entry entity; every row lookup and row write in
     * this plugin goes through it.
     */
    private static final String ENTRY_GRID = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click, which tells them apart by control key.
        this.addClickListeners("btncancel", "choose");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the keys of taxNoInfos are read; the values are never used.
        JSONObject cacheJson = JSONObject.parseObject(SerializationUtils.toJsonString(customParams.get("taxNoInfos")));
        JSONObject accountMapJson = JSONObject.parseObject(SerializationUtils.toJsonString(customParams.get("accountMap")));

        if (accountMapJson != null) {
            // propertyChanged reads this string back to find the full account record when the user
            // picks a different account.
            this.getView().getPageCache().put("chooseAccountMapCache", accountMapJson.toJSONString());
        }

        // The set removes accounts that appear under several tax numbers and keeps the order they
        // were first seen: A=[a1,a2] and B=[a2,a3] give the options a1, a2, a3.
        Set<String> allAccounts = new LinkedHashSet<>();
        if (accountMapJson != null) {
            for (String taxNo : accountMapJson.keySet()) {
                JSONArray arr = accountMapJson.getJSONArray(taxNo);
                if (arr != null) {
                    for (int i = 0; i < arr.size(); i++) {
                        String acct = arr.getJSONObject(i).getString("account");
                        if (StringUtils.isNotEmpty(acct)) {
                            allAccounts.add(acct);
                        }
                    }
                }
            }
        }

        // The same union list is offered on every row. If a row picks an account that does not
        // belong to its tax number, propertyChanged finds no match and sets that row's status to
        // "0".
        if (!allAccounts.isEmpty()) {
            EntryGrid entryGrid = this.getControl(ENTRY_GRID);
            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            for (FieldEdit fieldEdit : fieldEdits) {
                if ("account".equals(fieldEdit.getKey()) && fieldEdit instanceof ComboEdit) {
                    List<ComboItem> comboItems = new ArrayList<>(allAccounts.size());
                    for (String acct : allAccounts) {
                        ComboItem item = new ComboItem();
                        item.setValue(acct);
                        item.setCaption(new LocaleString(acct));
                        comboItems.add(item);
                    }
                    ((ComboEdit) fieldEdit).setComboItems(comboItems);
                    // Only the first account field that is a combo gets the options.
                    break;
                }
            }
        }

        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            String taxNo = entry.getKey();
            JSONArray accountArr = accountMapJson != null ? accountMapJson.getJSONArray(taxNo) : null;

            // The row's name is taken from the first account listed for its tax number, whichever
            // account ends up selected.
            int row = this.getModel().createNewEntryRow(ENTRY_GRID);
            this.getModel().setValue("tax_no", taxNo, row);
            if (accountArr != null && !accountArr.isEmpty()) {
                String firstName = accountArr.getJSONObject(0).getString("name");
                this.getModel().setValue("name", firstName, row);
            }

            // With exactly one account there is nothing to choose, so the account is filled in,
            // its field is locked, and its login state is checked right away.
            if (accountArr != null && accountArr.size() == 1) {
                JSONObject acctObj = accountArr.getJSONObject(0);
                fillAccountFields(acctObj, row);
                this.getView().setEnable(Boolean.FALSE, row, "account");
                String loginStatus = checkLoginStatus(taxNo, acctObj.getString("account"));
                this.getModel().setValue("receiveloginstatus", loginStatus, row);
                updateLoginButtonVisible(row, loginStatus);
            } else if (accountArr != null) {
                // With several accounts, the first one whose isdefault is "1" is preselected. If
                // none has it, account stays empty and status is "0", so the choose button will
                // refuse until the user picks one.
                JSONObject defaultAcct = null;
                for (int i = 0; i < accountArr.size(); i++) {
                    JSONObject acctObj = accountArr.getJSONObject(i);
                    if ("1".equals(acctObj.getString("isdefault"))) {
                        defaultAcct = acctObj;
                        break;
                    }
                }
                if (defaultAcct != null) {
                    fillAccountFields(defaultAcct, row);
                    String loginStatus = checkLoginStatus(taxNo, defaultAcct.getString("account"));
                    this.getModel().setValue("receiveloginstatus", loginStatus, row);
                    updateLoginButtonVisible(row, loginStatus);
                } else {
                    this.getModel().setValue("receiveloginstatus", "0", row);
                    updateLoginButtonVisible(row, "0");
                }
            } else {
                // The tax number has no accounts, so the row starts as not logged in with the
                // login button enabled.
                this.getModel().setValue("receiveloginstatus", "0", row);
                updateLoginButtonVisible(row, "0");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        if ("account".equals(fieldName)) {
            // Only the first change in the set is handled.
            ChangeData change = e.getChangeSet()[0];
            int rowIndex = change.getRowIndex();
            String selectedAccount = (String) change.getNewValue();
            if (StringUtils.isEmpty(selectedAccount)) {
                return;
            }
            String taxNo = (String) this.getModel().getValue("tax_no", rowIndex);
            String cacheStr = this.getView().getPageCache().get("chooseAccountMapCache");
            // found stays false when the cache is missing, the tax number has no list, or the
            // picked account is not in that list. Each of these cases marks the row as not logged
            // in.
            boolean found = false;
            if (StringUtils.isNotEmpty(cacheStr)) {
                JSONObject accountMapJson = JSONObject.parseObject(cacheStr);
                JSONArray accountArr = accountMapJson.getJSONArray(taxNo);
                if (accountArr != null) {
                    for (int i = 0; i < accountArr.size(); i++) {
                        JSONObject acctObj = accountArr.getJSONObject(i);
                        if (selectedAccount.equals(acctObj.getString("account"))) {
                            fillAccountFields(acctObj, rowIndex);
                            String loginStatus = checkLoginStatus(taxNo, selectedAccount);
                            this.getModel().setValue("receiveloginstatus", loginStatus, rowIndex);
                            updateLoginButtonVisible(rowIndex, loginStatus);
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                this.getModel().setValue("receiveloginstatus", "0", rowIndex);
                updateLoginButtonVisible(rowIndex, "0");
            }
        }
    }

    /**
     * 调用 login 接口检查登录状态
     */
    private String checkLoginStatus(String taxNo, String account) {
        // The result is "1" only when the login call succeeds and needOpenLoginPage returns false.
        // A blank input, a failed result or any exception gives "0", so the user is asked to log
        // in again.
        if (StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(account)) {
            return "0";
        }
        try {
            // The service is built for the organisation of the current request.
            NewEtaxDeductService service = new NewEtaxDeductService(RequestContext.get().getOrgId());
            JSONObject loginParam = new JSONObject();
            loginParam.put("taxNo", taxNo);
            loginParam.put("account", account);
            JSONObject result = service.login(loginParam);
            if (!ResultContant.isSuccess(result)) {
                return "0";
            }
            JSONObject data = result.getJSONObject("data");
            return service.needOpenLoginPage(data) ? "0" : "1";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * 根据登录状态启用/禁用账号行的登录按钮
     */
    private void updateLoginButtonVisible(int rowIndex, String loginStatus) {
        EntryGrid entryGrid = this.getControl(ENTRY_GRID);
        if (entryGrid == null) {
            return;
        }
        // The login button stays enabled only while the row is not logged in.
        boolean logined = "1".equals(loginStatus);
        this.getView().setEnable(Boolean.valueOf(!logined), rowIndex, "receivelogin");
    }

    /**
     * 填充账号明细字段
     */
    private void fillAccountFields(JSONObject acctObj, int rowIndex) {
        // The account record uses the same key names as the row fields, so six values are copied
        // straight across.
        this.getModel().setValue("account", acctObj.getString("account"), rowIndex);
        this.getModel().setValue("channeltype", acctObj.getString("channeltype"), rowIndex);
        this.getModel().setValue("cardtype", acctObj.getString("cardtype"), rowIndex);
        this.getModel().setValue("isdefault", acctObj.getString("isdefault"), rowIndex);
        this.getModel().setValue("accounttype", acctObj.getString("accounttype"), rowIndex);
        this.getModel().setValue("defaultbusiness", acctObj.getString("defaultbusiness"), rowIndex);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Failed or missing operation results are ignored.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        if ("receivelogin".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl(ENTRY_GRID);
            int[] selectRows = entryGrid.getSelectRows();
            if (ObjectUtils.isEmpty(selectRows)) {
                return;
            }
            // Only the first selected row is logged in, even when several rows are selected.
            int row = selectRows[0];
            String taxNo = (String) this.getModel().getValue("tax_no", row);
            String account = (String) this.getModel().getValue("account", row);
            long orgId = RequestContext.get().getOrgId();
            NewEtaxDeductService service = new NewEtaxDeductService(orgId);
            // This plugin instance is passed in together with the operate key. A result that
            // arrives later through a closed callback is handled in closedCallBack.
            JSONObject loginResult = service.login(taxNo, account, args.getOperateKey(), this);
            if (ResultContant.isSuccess(loginResult)) {
                setLoginSuccess(selectRows);
            } else if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                    || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                // A failure is shown unless both the code and the description match NEED_LOGIN; in
                // that case nothing is shown here.
                this.getView().showErrorNotification(loginResult.getString("description"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only close events whose action ID starts with "loginAfter" and that return data count as
        // a finished login.
        if (actionId != null && actionId.startsWith("loginAfter") && !ObjectUtils.isEmpty(event.getReturnData())) {
            EntryGrid entryGrid = this.getControl(ENTRY_GRID);
            int[] selectRows = entryGrid.getSelectRows();
            if (!ObjectUtils.isEmpty(selectRows)) {
                setLoginSuccess(selectRows);
            }
        }
    }

    private void setLoginSuccess(int[] selectRows) {
        // Every row that uses the same account as the first selected row is marked as logged in,
        // because one login covers that account on every tax number.
        int row = selectRows[0];
        String account = (String) this.getModel().getValue("account", row);
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_GRID);
        for (DynamicObject obj : entries) {
            String rowAccount = obj.getString("account");
            if (StringUtils.equals(account, rowAccount)) {
                // seq starts at 1 and row indexes start at 0, so seq 3 updates row index 2.
                int idx = obj.getInt("seq") - 1;
                this.getModel().setValue("receiveloginstatus", "1", idx);
                updateLoginButtonVisible(idx, "1");
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("登录成功。", "TaxNoLoginCheckPlugin_1", "imc-rim-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("choose".equals(key)) {
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_GRID);
            for (DynamicObject obj : entries) {
                String taxNo = obj.getString("tax_no");
                String account = obj.getString("account");
                // First pass: if any tax number still has no account, a tip is shown for two
                // seconds and nothing is returned.
                if (StringUtils.isNotEmpty(taxNo) && StringUtils.isEmpty(account)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请为每个税号选择数电账号。", "ChooseEAccountPlugin_1",
                            "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }
            }
            for (DynamicObject obj : entries) {
                String taxNo = obj.getString("tax_no");
                String account = obj.getString("account");
                String loginStatus = obj.getString("receiveloginstatus");
                // Second pass: the first row whose status is "0" stops the confirmation, and the
                // tip names that row's account.
                if (StringUtils.isNotEmpty(taxNo) && "0".equals(loginStatus)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("账号 %1$s 尚未登录，请先点击登录按钮完成登录后再确认。", "ChooseEAccountPlugin_2", "imc-rim-formplugin", new Object[0]), account),
                            2000);
                    return;
                }
            }
            // Builds a map keyed by tax number, for example {"T1":{"specifiedAccount":"a1"}}. Rows
            // with an empty tax number or account are left out.
            JSONObject result = new JSONObject();
            for (DynamicObject obj : entries) {
                String taxNo = obj.getString("tax_no");
                String account = obj.getString("account");
                if (!StringUtils.isEmpty(taxNo) && !StringUtils.isEmpty(account)) {
                    JSONObject accountInfo = new JSONObject();
                    accountInfo.put("specifiedAccount", account);
                    result.put(taxNo, accountInfo);
                }
            }
            // The data is handed to the parent before the view closes, so the parent's callback
            // receives it.
            this.getView().returnDataToParent(result);
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            // Cancel closes without returning data, so the parent receives nothing.
            this.getView().close();
        }
    }
}
