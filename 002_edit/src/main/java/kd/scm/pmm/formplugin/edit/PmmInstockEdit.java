/*
 * Edit plugin for a stock-in bill of goods held in pmm_inventory. A new bill is prefilled from
 * goods ids passed in the allProd custom param, with one row per inventory record and supplier,
 * org and bizpartner set from that data. While editing, each row keeps currentqty (stock on hand),
 * qty (the change) and newqty (the result) in step: editing qty recomputes newqty, editing newqty
 * recomputes qty, and a negative result is refused. Changing supplier reloads bizpartner and
 * clears the rows. The goods picker and the submit check both rely on the pmm_prodmanage goods
 * list.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.StringConversionUtil;

/**
 * Implements BeforeF7SelectListener so it can register itself on the goods field in
 * registerListener.
 */
public class PmmInstockEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Entry field holding the stock on hand for the row's goods.
     */
    private static final String PROD_CURQTY = "currentqty";
    /**
     * Entry field holding the stock after adding qty; kept equal to currentqty + qty.
     */
    private static final String PROD_NEWQTY = "newqty";

    /**
     * Replaces the entry rows with one row per inventory record from queryProd; without the
     * allProd param the list is empty and the bill ends up with no rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        List<DynamicObject> allProd = queryProd();
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < allProd.size(); i++) {
            DynamicObject prod = allProd.get(i);
            // The row index i ties each value to the row batchCreateNewEntryRow builds at that
            // position.
            vs.set("goods", prod.get("goods"), i);

            // 设置当前库存量和更新后库存量
            if (null != prod.get("qty")) {
                // Both currentqty and newqty start at the stock level, which matches qty being
                // empty.
                vs.set(PROD_CURQTY, prod.getBigDecimal("qty"), i);
                vs.set(PROD_NEWQTY, prod.getBigDecimal("qty"), i);
            }

            if (null != prod.get("unit")) {
                vs.set("unit", prod.get("unit"), i);
                // qty is cleared so the change starts empty while newqty equals current stock.
                vs.set("qty", null, i);
            }
        }
        // Existing rows are deleted first so that the batch creates exactly allProd.size() rows.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * Reads the allProd custom param, sets supplier, org and bizpartner on the head, and returns
     * the pmm_inventory rows for the listed goods.
     */
    private List<DynamicObject> queryProd() {
        List<DynamicObject> allProd = new ArrayList<>();

        FormShowParameter showParameter = this.getView().getFormShowParameter();

        if (showParameter.getCustomParams().containsKey("allProd")) {
            String selectcol = (String)showParameter.getCustomParam("allProd");

            // The param string is split into id strings; Long.parseLong throws
            // NumberFormatException on any non-numeric entry.
            List<String> allProdid = StringConversionUtil.conversion(selectcol);
            List<Long> prodList = new ArrayList<>(allProdid.size());
            for (String prod : allProdid) {
                prodList.add(Long.parseLong(prod));
            }

            DynamicObjectCollection prods = QueryServiceHelper.query("pmm_inventory",
                "goods,unit,qty,supplier", new QFilter[] {new QFilter("goods","in", prodList)});
                // The supplier comes from the first inventory row returned, and the head takes
                // only that one supplier.
                this.getModel().setValue("supplier", prods.get(0).getLong("supplier"));

            // Read back from the model because setValue with an id gives a loaded supplier object,
            // whose createorg becomes the bill's org.
            DynamicObject supplier = (DynamicObject)this.getModel().getValue("supplier");
            this.getModel().setValue("org", supplier.get("createorg"));

            QFilter enterFilter = new QFilter("id", "=", supplier.get("id"));
            // The supplier record is queried only to read its bizpartner; a null bizpartner leaves
            // the field unchanged.
            DynamicObjectCollection suppliers =
                    QueryServiceHelper.query("bd_supplier", "id,name,number,bizpartner", new QFilter[] {enterFilter});
                    for (DynamicObject dyn : suppliers) {
                        Object bizpartnerdy = dyn.get("bizpartner");
                        if (null != bizpartnerdy) {
                            // 设置往来单位
                            this.getModel().setValue("bizpartner", bizpartnerdy);
                        }
                    }

                // Every inventory row is returned, so a goods id with several inventory records
                // produces several bill rows.
                allProd.addAll(prods);
        }
        return allProd;
    }

    /**
     * Keeps supplier-dependent data and the three quantity fields in step when the user edits
     * them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        String proName = changeArgs.getProperty().getName();
        // A change of several rows at once, such as a batch fill, is handled one row at a time.
        if (changeArgs.getChangeSet().length > 1) {
            for (ChangeData change : changeArgs.getChangeSet()) {
                propertyChanged(new PropertyChangedArgs(changeArgs.getProperty(), new ChangeData[] {change}));
            }
            return;
        }
        // After the split above there is exactly one change, so its row index and new value are
        // taken from index 0.
        int rowIndex = changeArgs.getChangeSet()[0].getRowIndex();
        Object value = changeArgs.getChangeSet()[0].getNewValue();
        BillModel dataModel = (BillModel)this.getModel();
        // Read before the switch for every property, including head fields like supplier. An empty
        // current stock, as on goods without inventory, counts as 0.
        BigDecimal currentqty = null == dataModel.getValue(PROD_CURQTY, rowIndex) ? BigDecimal.ZERO : (BigDecimal)dataModel.getValue(PROD_CURQTY, rowIndex);

        switch (proName) {
            case "supplier":
                DynamicObject supplierdy = dataModel.getDataEntity().getDynamicObject("supplier");
                if (supplierdy == null) {
                    return;
                }

                // 动态设置往来单位
                QFilter enterFilter = new QFilter("id", "=", supplierdy.get("id"));
                DynamicObjectCollection suppliers =
                        QueryServiceHelper.query("bd_supplier", "id,name,number,bizpartner", new QFilter[] {enterFilter});
                for (DynamicObject dyn : suppliers) {
                    Object bizpartnerdy = dyn.get("bizpartner");
                    if (null != bizpartnerdy) {
                        // 设置往来单位
                        this.getModel().setValue("bizpartner", bizpartnerdy);
                    }
                }

                // Goods and stock depend on the supplier, so all rows are dropped and a single
                // blank row is created.
                dataModel.deleteEntryData("entryentity");
                dataModel.createNewEntryRow("entryentity");
                break;
            case "goods":
                // Clearing the goods field leaves unit and the quantities as they were.
                DynamicObject goods = (DynamicObject)value;
                if (goods == null) {
                    return;
                }

                // The supplier is needed to find the stock of this goods for that supplier.
                DynamicObject supplier = (DynamicObject)this.getModel().getValue("supplier");

                // 设置单位
                dataModel.setValue("unit", goods.get("unit_id"), rowIndex);

                // 按供应商和商品查询库存
                QFilter qFilter = new QFilter("supplier", "in", supplier.getLong("id"))
                    .and(new QFilter("goods", "in", goods.getLong("id")));
                // At most one inventory record is expected per supplier and goods pair.
                DynamicObject qtyDyn = QueryServiceHelper.queryOne("pmm_inventory", "qty", new QFilter[] {qFilter});
                if (null != qtyDyn) {
                    dataModel.setValue(PROD_CURQTY, qtyDyn.getBigDecimal("qty"), rowIndex);
                    // qty is cleared after currentqty is set and before newqty is set, so newqty
                    // equals current stock.
                    dataModel.setValue("qty", null, rowIndex);
                    dataModel.setValue(PROD_NEWQTY, qtyDyn.getBigDecimal("qty"), rowIndex);
                } else {
                    // With no inventory record all three fields are emptied; later edits then
                    // treat currentqty as 0.
                    dataModel.setValue(PROD_CURQTY, null, rowIndex);
                    dataModel.setValue("qty", null, rowIndex);
                    dataModel.setValue(PROD_NEWQTY, null, rowIndex);
                }

                break;
            case "qty":
                // The writes are made inside beginInit/endInit, so setting qty or newqty here does
                // not fire this handler again for those fields.
                dataModel.beginInit();
                // newqty = currentqty + qty when that sum is not negative. Current 10 and qty -4
                // give 6, but qty -12 would give -2, so qty is reset to 0 and newqty to currentqty.
                // An empty qty counts as 0.
                BigDecimal qty = null == value ? BigDecimal.ZERO : (BigDecimal)value;
                // BigDecimal.compareTo ignores scale, so this tests only whether currentqty + qty
                // is zero or more; exactly 0 is accepted.
                if (BigDecimal.valueOf(0,currentqty.scale()).compareTo(currentqty.add(qty))<=0) {
                    dataModel.setValue(PROD_NEWQTY, currentqty.add(qty), rowIndex);
                } else {
                    dataModel.setValue("qty", 0, rowIndex);
                    dataModel.setValue(PROD_NEWQTY, currentqty, rowIndex);
                }
                dataModel.endInit();
                break;
            case PROD_NEWQTY:
                dataModel.beginInit();
                // This is the reverse of the qty case: current 10 and newqty 15 give qty 5. An empty
                // newqty counts as 0; a negative one is refused as in the qty case.
                BigDecimal newqty = null == value ? BigDecimal.ZERO : (BigDecimal)value;
                // A newqty of exactly 0 is allowed and gives a negative qty; current 10 and newqty
                // 0 give qty -10.
                if (BigDecimal.ZERO.compareTo(newqty) <= 0) {
                    dataModel.setValue("qty", newqty.subtract(currentqty), rowIndex);
                } else {
                    dataModel.setValue("qty", 0, rowIndex);
                    dataModel.setValue(PROD_NEWQTY, currentqty, rowIndex);
                }
                dataModel.endInit();
                break;
            default:
        }
        // The quantity writes above were made in init mode, so the entry grid is refreshed here to
        // show them.
        this.getView().updateView("entryentity");
    }

    /**
     * Registers this plugin's beforeF7Select on the goods field so the goods picker can be
     * filtered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit goodsEdit = (BasedataEdit)getControl("goods");
        goodsEdit.addBeforeF7SelectListener(this::beforeF7Select);
    }

    /**
     * Narrows the goods picker to the supplier's goods in status C that no row has picked yet, or
     * cancels it when no supplier is chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 仅可选当前供应商状态为C且尚未录入明细的商品
        String fieldKey = event.getProperty().getName();
        // The cast assumes the goods picker is opened as a list.
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "goods")) {
            DynamicObject supplierdy = getModel().getDataEntity().getDynamicObject("supplier");
            if(null == supplierdy){
                //提示《请先录入【供应商】，再录入商品明细》
                this.getView().showConfirm(ResManager.loadKDString("请先录入“供应商”，再录入商品明细","PmmInstockEdit_0","scm-pmm-formplugin"),MessageBoxOptions.OK);
                // Cancelling stops the picker from opening until a supplier is chosen.
                event.setCancel(true);
                return;
            }
            QFilter qfilter = new QFilter("supplier", "=", supplierdy.get("id")).and("status","=", "C");
            // Status C is compared as a literal value on pmm_prodmanage records of this supplier.
            DynamicObjectCollection malquery = QueryServiceHelper.query("pmm_prodmanage","id", new QFilter[]{qfilter});
            List<Long> idList = new ArrayList<>(malquery.size());
            if (malquery.size() > 0) {
                for (DynamicObject dyn : malquery) {
                    idList.add(dyn.getLong("id"));
                }
            }

            DynamicObjectCollection dynProd = getModel().getEntryEntity("entryentity");
            List<Long> enteredIdList = new ArrayList<>(dynProd.size());
            for (DynamicObject dyn : dynProd) {
                // 从模型取具体的value
                String goodsid = dyn.getString("goods.id");
                if (null != goodsid) {
                    enteredIdList.add(Long.parseLong(goodsid));
                }
            }
            // When no rows have goods yet, the filter is just the supplier's id list; an empty
            // idList matches no goods.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
            if (enteredIdList.size() > 0) {
                // The filter list is cleared and replaced by one filter, so the id list is not
                // added twice; ids 1, 2, 3 with 2 already picked leave 1 and 3.
                showParameter.getListFilterParameter().getQFilters().clear();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList).and(new QFilter("id", "not in", enteredIdList)));
            }

            setF7OpenStyle(showParameter);
        }
    }

    private void setF7OpenStyle(ListShowParameter showParameter) {
        // Sets the ismergerows custom param on the picker's show parameter.
        showParameter.setCustomParam("ismergerows", true);
    }

    /**
     * On submit, cancels the operation when any goods in the rows no longer exists in
     * pmm_prodmanage.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(((AbstractOperate)args.getSource()).getOperateKey().equals("submit")){
            // 若已录明细行,点击提交操作时，查询对应的商品，如果存在，允许执行提交操作，否则提示‘未发现相关商品数据’ 且終止本次提交
            DynamicObjectCollection dataEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> idList = new ArrayList<>(dataEntity.size());
            for (DynamicObject dyn : dataEntity) {
                // Only rows with a unit are checked; unit is set together with goods, so blank
                // rows are left out.
                DynamicObject unit = (DynamicObject)dyn.get("unit");
                if (null != unit) {
                    long goodsid = dyn.getLong("goods.id");
                    idList.add(goodsid);
                }
            }

            // 查询指定的商品池是否对应的商品
            DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage", "id",
                new QFilter[] {new QFilter("id", "in", idList)});
            // Each id matches at most one row, so fewer rows than ids means a missing goods; goods
            // used in two rows count twice in idList and also cancel.
            if (idList.size() > query.size()) {
                this.getView().showMessage(ResManager.loadKDString("未发现相关商品数据","PmmInstockEdit_1","scm-pmm-formplugin"));
                args.setCancel(true);
            }
        }
    }

}
