// Stand-in for the form platform's host of one open form: builds it from its design, runs the open
// sequence on its plugins, fires the user's actions as plugin events, and records what it shows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.cardentry.", "kd.bos.form.chart.", "kd.bos.ext.form.control."};

    protected final FormShowParameter parameter;
    protected final Model model;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final IPageCache pageCache;

    /** What the view showed: "tip: …", "error: …", "success: …", "message: …", "result: …". */
    public final List<String> notifications = new ArrayList<>();
    /** Forms shown from this view, and the last one opened. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public FormView lastChild;
    /** What closing children handed back to this view, as their closed-callback events. */
    public final List<ClosedCallBackEvent> received = new ArrayList<>();
    public Object returnedData;
    public boolean closed;
    /** The message with which a plugin refused to open the form, or null when it opened. */
    public String refused;
    /** The loading mask's text while it is shown, else null. */
    public String loading;
    /** The last confirm shown: its message, and the listener its answer goes to. */
    public String confirmMessage;
    public ConfirmCallBackListener confirmListener;
    /** The detail text of the last confirm that had one. */
    public String confirmDetail;
    public final List<String> urls = new ArrayList<>();
    public final List<String> clientCallBacks = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Map<String, Object>> metadata = new HashMap<>();
    /** The control designs the plugins added when the form loaded ({id: container key, items: [designs]}). */
    public final List<Map<String, Object>> customControlMetas = new ArrayList<>();

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.model = new Model(Metadata.entityType(Metadata.entityOf(parameter.getFormId())));
        this.pageCache = new PageCache(parameter.getPageId());
    }

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    /** Opens a form as the platform does: design, model, controls, plugins, then the open sequence. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        JSONObject design = Metadata.design(ListView.designOf(parameter));
        FormView view = "list".equals(design.getString("type")) ? new ListView(parameter, parent) : new FormView(parameter, parent);
        VIEWS.put(parameter.getPageId(), view);
        view.build(design);
        view.fire(p -> p.initialize());
        view.fire(p -> p.registerListener(new EventObject(view)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.refused = pre.getCancelMessage() == null ? "" : pre.getCancelMessage();
            view.closed = true;
            return view;
        }
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        view.fire(p -> p.loadCustomControlMetas(metas));
        view.customControlMetas.addAll(metas.getItems());
        BizDataEventArgs biz = new BizDataEventArgs(view);
        view.fire(p -> p.createNewData(biz));
        if (biz.getDataEntity() != null) {
            view.model.setDataEntity((DynamicObject) biz.getDataEntity());
        }
        DynamicObject stored = parameter.getPkId() == null ? null : Store.byId(view.getEntityId(), parameter.getPkId());
        if (stored != null) {
            view.model.setDataEntity(stored);
            view.fire(p -> p.afterLoadData(new EventObject(view)));
        } else {
            view.fire(p -> p.afterCreateNewData(new EventObject(view)));
        }
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
        return view;
    }

    private void build(JSONObject design) {
        for (IDataEntityProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
            String kind = ((DynamicProperty) p).getKind();
            addControl(p.getName(), "entry".equals(kind) ? "EntryGrid" : "basedata".equals(kind) ? "BasedataEdit"
                    : "combo".equals(kind) ? "ComboEdit" : "FieldEdit");
        }
        JSONObject ctrls = design.getJSONObject("controls");
        if (ctrls != null) {
            ctrls.forEach((key, cls) -> addControl(key, String.valueOf(cls)));
        }
        JSONArray classes = design.getJSONArray("plugins");
        if (classes != null) {
            for (Object cls : classes) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plugin " + cls, e);
                }
            }
        }
    }

    private void addControl(String key, String className) {
        Control control = null;
        for (String pkg : className.contains(".") ? new String[] {""} : CONTROL_PACKAGES) {
            try {
                control = (Control) Class.forName(pkg + className).getDeclaredConstructor().newInstance();
                break;
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        if (control == null) {
            control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    /** Fires an event to the plugins; a business exception stops it and its message is shown, as the platform does. */
    protected void fire(Consumer<AbstractFormPlugin> event) {
        guarded(() -> {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                event.accept(p);
            }
        });
    }

    /** Runs a user's action; a business exception stops it and its message is shown as an error notification. */
    public void guarded(Runnable action) {
        try {
            action.run();
        } catch (kd.bos.exception.KDException e) {
            showErrorNotification(e.getMessage());
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- the user's actions ----

    /** The user clicks a control (button, label, panel). */
    public void click(String key) {
        guarded(() -> this.<Control>getControl(key).click());
    }

    /** The user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        guarded(() -> ((Toolbar) controls.get(toolbarKey)).itemClick(itemKey, itemKey));
    }

    /** The user edits a field (on an entry's row, or -1 for a header field); plugins hear propertyChanged. */
    public void edit(String key, Object value, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        Object old = model.getValue(key);
        model.setValue(key, value);
        DynamicObject owner = entry == null ? model.getDataEntity() : model.getEntryRowEntity(entry, row);
        ChangeData change = new ChangeData(row, owner, old, model.getValue(key));
        PropertyChangedArgs args = new PropertyChangedArgs(model.property(key), new ChangeData[] {change});
        fire(p -> p.propertyChanged(args));
    }

    /** The page's script sends a custom event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(controls.get(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    /** The user answers the last confirm. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fire(p -> {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    /** The page calls back after the delay a plugin asked for. */
    public void clientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        fire(p -> p.clientCallBack(e));
    }

    // ---- IFormView ----

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return Metadata.entityOf(parameter.getFormId());
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            plugins.forEach(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                controls.put(key, args.getControl());
            }
        }
        return (T) controls.get(key);
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public void showTipNotification(String msg) {
        notifications.add("tip: " + msg);
    }

    /**
     * The duration is ignored and the tip is only recorded, while the platform hides it once the
     * milliseconds pass.
     */
    public void showTipNotification(String msg, Integer millis) {
        showTipNotification(msg);
    }

    public void showErrorNotification(String msg) {
        notifications.add("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        notifications.add("success: " + msg);
    }

    public void showSuccessNotification(String msg, Integer millis) {
        showSuccessNotification(msg);
    }

    public void showMessage(String msg) {
        notifications.add("message: " + msg);
    }

    public void showMessage(String msg, String detail, kd.bos.form.MessageTypes type) {
        showMessage(msg + (detail == null || detail.isEmpty() ? "" : "\n" + detail));
    }

    /**
     * The title is dropped, so only the message is recorded, while the platform shows the title as
     * well.
     */
    public void showErrMessage(String msg, String title) {
        notifications.add("error: " + msg);
    }

    /**
     * No dialog appears and the options are ignored. The answer reaches a plugin only when
     * answer() is called, and only the last listener is kept, so a second confirm replaces an
     * unanswered first one.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = msg;
        confirmListener = listener;
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, options, listener);
        confirmDetail = detail;
    }

    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        child.setParentFormId(parameter.getFormId());
        shownForms.add(child);
        lastChild = open(child, this);
    }

    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /** Closes the form unless a plugin cancels; the parent's plugin hears the close callback. */
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnedData);
            parent.received.add(e);
            parent.fire(p -> {
                if (p.getClass().getName().equals(parameter.getCloseCallBack().getClassName())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    /**
     * Does nothing here, while the platform sends the model's current values to the browser. Model
     * changes therefore show only through the model itself.
     */
    public void updateView() {
    }

    /**
     * Does nothing here, for the same reason as updateView().
     */
    public void updateView(String key) {
    }

    public void updateControlMetadata(String key, Map<String, Object> meta) {
        metadata.put(key, meta);
    }

    /**
     * Nothing is scheduled and the delay is ignored. The name is only recorded, and plugins hear
     * the callback only when clientCallBack(name) is called, while the platform's page calls back
     * after the delay.
     */
    public void addClientCallBack(String name, int millis) {
        clientCallBacks.add(name);
    }

    /** Runs an operation: beforeDoOperation (may cancel), the operation itself, afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("save".equals(operateKey)) {
            Store.save(getEntityId(), model.getDataEntity());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        if ("close".equals(operateKey)) {
            close();
        } else if ("refresh".equals(operateKey) && this instanceof ListView) {
            ((ListView) this).refresh();
        }
        return result;
    }

    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * The URL is only recorded and nothing is fetched, while the platform starts a download in the
     * browser.
     */
    public void download(String url) {
        urls.add(url);
    }

    /** Recorded as "result: <title>" followed by one line per message. */
    public void showOperationResult(OperationResult result, String title) {
        StringBuilder sb = new StringBuilder("result: " + title);
        for (kd.bos.entity.operate.result.OperateErrorInfo info : result.getAllErrorInfo()) {
            sb.append('\n').append(info.getMessage());
        }
        notifications.add(sb.toString());
    }

    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        loading = String.valueOf(text);
    }

    public void hideLoading() {
        loading = null;
    }

    /** What the page's script was asked to call on controls. */
    public final kd.bos.mvc.form.ClientViewProxy client = new kd.bos.mvc.form.ClientViewProxy();

    /**
     * Only the recording client proxy is served. Any type it does not implement gives null here,
     * while the platform offers other view services.
     */
    public <T> T getService(Class<T> type) {
        return type.isInstance(client) ? type.cast(client) : null;
    }
}
