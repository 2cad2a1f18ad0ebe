/*
 * Stand-in machinery (no host API): the form runtime. Opens a form (a model over a new, stored or copied record of
 * the form's entity, a view, the plug-ins the metadata binds), fires the host's events and plays a user's actions.
 * Controls are made on first use: an entry gives an EntryGrid, a reference field a BasedataEdit, any other key a
 * RichTextEditor. An exception a plug-in throws from an event stops that action and shows as the view's error.
 */
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Forms {
    private Forms() {
    }

    /**
     * Opens a form: a new record (one empty row per entry) when id is null, else the stored record, or a copy of it
     * without ids. Fires initialize, registerListener, initializeTree (tree lists), afterCreateNewData (new) or
     * afterCopyData (copy), then afterBindData.
     */
    public static View open(String form, Object id, boolean copy, Map<String, Object> customParams) {
        if (!Meta.known(form)) {
            throw new IllegalArgumentException("unknown form: " + form);
        }
        DynamicObject data = id == null ? Meta.type(form).createInstance() : Store.load(form, id);
        if (data == null) {
            throw new IllegalArgumentException("no record " + id + " of " + form);
        }
        for (IDataEntityProperty property : new ArrayList<>(data.getDynamicObjectType().getProperties())) {
            Field field = (Field) property;
            if (field.entryType() != null && id == null) {
                data.getDynamicObjectCollection(field.getName()).addNew();
            } else if (field.entryType() != null && copy) {
                data.getDynamicObjectCollection(field.getName()).forEach(row -> row.set("id", null));
            }
        }
        if (copy) {
            data.set("id", null);
        }
        View view = new View(form, data, customParams);
        for (String className : Meta.formPlugins(form)) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Reflect.create(className);
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        EventObject e = new EventObject(view);
        view.guard(() -> {
            view.plugins.forEach(AbstractFormPlugin::initialize);
            view.plugins.forEach(p -> p.registerListener(e));
            view.plugins.stream().filter(p -> p instanceof StandardTreeListPlugin)
                    .forEach(p -> ((StandardTreeListPlugin) p).initializeTree(e));
            if (id == null) {
                view.plugins.forEach(p -> p.afterCreateNewData(e));
            } else if (copy) {
                view.plugins.forEach(p -> p.afterCopyData(e));
            }
            view.plugins.forEach(p -> p.afterBindData(e));
        });
        view.bound = Store.record(data, false);
        return view;
    }

    /** The view of an opened form: what it showed, in order, and its state. */
    public static final class View implements IFormView {
        private final String form;
        private final BillModel model;
        private final FormShowParameter parameter = new FormShowParameter();
        private final List<AbstractFormPlugin> plugins = new ArrayList<>();
        private final Map<String, Control> controls = new HashMap<>();
        private final Map<String, String> pageCache = new HashMap<>();
        private ConfirmCallBackListener pendingConfirm;
        private Map<String, Object> bound;
        /** Notifications, messages, confirms, opened forms and errors, each one {kind: what}. */
        public final List<Map<String, Object>> shown = new ArrayList<>();
        /** Visibility and enabling set by the plug-ins, per key (enabling per row as key[row]). */
        public final Map<String, Boolean> visible = new TreeMap<>();
        public final Map<String, Boolean> enabled = new TreeMap<>();
        public boolean closed;

        View(String form, DynamicObject data, Map<String, Object> customParams) {
            this.form = form;
            parameter.setFormId(form);
            customParams.forEach(parameter::setCustomParam);
            model = new BillModel(data, args -> plugins.forEach(p -> p.propertyChanged(args)));
        }

        /** Runs an action; what a plug-in throws shows as the view's error (false). */
        private boolean guard(Runnable action) {
            try {
                action.run();
                return true;
            } catch (RuntimeException e) {
                show("error", e.getMessage() == null ? e.toString() : e.getMessage());
                return false;
            }
        }

        private void show(String kind, Object what) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put(kind, what);
            shown.add(item);
        }

        // ---- user actions

        /** The user sets a field (on a row of its entry, or the current row when row is null). */
        public void set(String key, Object value, Integer row) {
            guard(() -> {
                if (row == null) {
                    model.setValue(key, value);
                } else {
                    model.setValue(key, value, row);
                }
            });
        }

        /** The user types into a rich-text control. */
        public void type(String key, String text) {
            Control control = getControl(key);
            if (!(control instanceof RichTextEditor)) {
                throw new IllegalArgumentException(key + " is no rich-text control of " + form);
            }
            ((RichTextEditor) control).setText(text);
        }

        /** The user picks a row of an entry. */
        public void pick(String entry, int row) {
            Control control = getControl(entry);
            if (!(control instanceof EntryGrid)) {
                throw new IllegalArgumentException(entry + " is no entry of " + form);
            }
            guard(() -> ((EntryGrid) control).selectRows(row, true));
        }

        /** The user deletes a row of an entry (its delete-row button). */
        public void deleteRow(String entry, int row) {
            model.getEntryEntity(entry).remove(row);
        }

        /** The user presses an operation: beforeDoOperation may cancel (null), else it runs and afterDoOperation follows. */
        public OperationResult press(String key) {
            OperationResult[] result = {null};
            guard(() -> {
                BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(key) {
                });
                plugins.forEach(p -> p.beforeDoOperation(before));
                if (before.isCancel()) {
                    return;
                }
                result[0] = OperationServiceHelper.executeOperate(key, form, new DynamicObject[] {model.getDataEntity()},
                        OperateOption.create());
                AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(key, result[0]);
                plugins.forEach(p -> p.afterDoOperation(after));
            });
            return result[0];
        }

        /** The user answers the last confirm that asked for a callback (Yes or No). */
        public void answer(String answer) {
            ConfirmCallBackListener listener = pendingConfirm;
            if (listener == null) {
                throw new IllegalArgumentException("no confirm to answer");
            }
            MessageBoxResult result = MessageBoxResult.valueOf(answer);
            pendingConfirm = null;
            guard(() -> listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result)));
        }

        /** The user opens a reference field's selection list: the records its filters let through, or null when not shown. */
        public List<DynamicObject> select(String key) {
            Control control = getControl(key);
            if (!(control instanceof BasedataEdit)) {
                throw new IllegalArgumentException(key + " is no reference field of " + form);
            }
            ListShowParameter list = new ListShowParameter();
            list.setFormId(field(key).ref());
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(field(key), list);
            if (!guard(() -> ((BasedataEdit) control).fireBeforeF7Select(e)) || e.isCancel()) {
                return null;
            }
            return Query.find(list.getFormId(), list.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null);
        }

        /** The user imports rows into an entry (values as stored: references as ids); then afterImportData. */
        public void importRows(String entry, List<Map<String, Object>> rows) {
            if (field(entry) == null || field(entry).entryType() == null) {
                throw new IllegalArgumentException(entry + " is no entry of " + form);
            }
            DynamicObjectCollection entryRows = model.getEntryEntity(entry);
            rows.forEach(values -> values.forEach(entryRows.addNew()::set));
            guard(() -> plugins.forEach(p -> p.afterImportData(new ImportDataEventArgs(this))));
        }

        /** A field of the form's entity or of one of its entries, or null. */
        private Field field(String key) {
            Field field = model.getDataEntity().getDynamicObjectType().field(key);
            for (IDataEntityProperty property : model.getDataEntity().getDynamicObjectType().getProperties()) {
                Field entry = (Field) property;
                if (field == null && entry.entryType() != null) {
                    field = entry.entryType().field(key);
                }
            }
            return field;
        }

        // ---- IFormView

        @Override
        public FormShowParameter getFormShowParameter() {
            return parameter;
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public Control getControl(String key) {
            return controls.computeIfAbsent(key, k -> {
                Field field = field(k);
                return field != null && field.entryType() != null ? new EntryGrid(k, this)
                        : field != null && field.ref() != null ? new BasedataEdit(k, this) : new RichTextEditor(k, this);
            });
        }

        @Override
        public IPageCache getPageCache() {
            return new IPageCache() {
                @Override
                public String get(String key) {
                    return pageCache.get(key);
                }

                @Override
                public void put(String key, String value) {
                    pageCache.put(key, value);
                }
            };
        }

        @Override
        public void setEnable(Boolean enable, String... keys) {
            for (String key : keys) {
                enabled.put(key, enable);
            }
        }

        @Override
        public void setEnable(Boolean enable, int rowIndex, String... keys) {
            for (String key : keys) {
                enabled.put(key + "[" + rowIndex + "]", enable);
            }
        }

        @Override
        public void setVisible(Boolean visible, String... keys) {
            for (String key : keys) {
                this.visible.put(key, visible);
            }
        }

        @Override
        public void showErrorNotification(String message) {
            show("errorNotification", message);
        }

        @Override
        public void showTipNotification(String message) {
            show("tipNotification", message);
        }

        @Override
        public void showMessage(String message) {
            show("message", message);
        }

        @Override
        public void showConfirm(String message, MessageBoxOptions options) {
            show("confirm", message + " [" + options + "]");
        }

        @Override
        public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            show("confirm", message + " [" + options + ", " + listener.getCallBackId() + "]");
            pendingConfirm = listener;
        }

        @Override
        public void showForm(FormShowParameter shown) {
            Map<String, Object> opened = new LinkedHashMap<>();
            opened.put("formId", shown.getFormId());
            opened.put("pkId", shown.getPkId());
            opened.put("status", shown.getStatus());
            opened.put("showType", shown.getShowType());
            opened.put("customParams", shown.getCustomParams());
            show("opened", opened);
        }

        @Override
        public void updateView(String key) {
        }

        /** Closes the form (the user's close too): beforeClosed; a changed model asks to save first unless a plug-in said not to check. */
        @Override
        public void close() {
            guard(() -> {
                BeforeClosedEvent e = new BeforeClosedEvent(this);
                plugins.forEach(p -> p.beforeClosed(e));
                if (e.isCheckDataChange() && !Store.record(model.getDataEntity(), false).equals(bound)) {
                    show("confirm", "The data changed. Save it before closing? [YesNo]");
                } else {
                    closed = true;
                }
            });
        }
    }
}
