/*
 * Edit-page plugin for a product record that starts a product info change request. When the form
 * binds, it locks the descriptive fields if the opener passed hasOrder. On the create operation it
 * checks permission and mall status and copies the two rich-text editors into tag fields. After a
 * successful create it loads the newest draft change bill for this product and current user. It
 * then opens that bill directly, or first asks the user to confirm when the change affects SPU
 * data. The draft id is carried between the confirm prompt and its callback in the page cache.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * 商品基本信息变更申请编辑页面插件
 *
 * <p>控制商品信息的编辑及发起变更操作，处理商品信息变更流程</p>
 */
public class PmmInfoChangeEdit extends GoodsManageEdit implements BeforeF7SelectListener {
    /**
     * Control key of the rich-text editor whose text is saved into content_tag.
     */
    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    /**
     * Control key of the rich-text editor whose text is saved into specification_tag.
     */
    private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";
    /**
     * Callback id that ties the SPU confirm box shown in afterDoOperation to its handling in
     * confirmCallBack.
     */
    private static final String INFO_CHANGE_CONFIRM = "infoChangeConfirm";

    /**
     * 表单控件初始加载数据方法
     *
     * <p>主要控制控件状态</p>
     *
     * @param e 事件类
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Custom params are set by whoever opened this form; hasOrder is only read from here.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object hasOrder = customParams.get("hasOrder");
        // Only the exact string "true" locks the fields; a Boolean value or any other string
        // leaves them editable.
        if ("true".equals(hasOrder)) {// 有订单的，无法编辑
            this.getView().setEnable(Boolean.FALSE, "name", "model", "taxrateid", RICHTEXTEDITORAP, "prodattribute", "prodattributevalue", "attributeremark", RICHTEXTEDITORAP1, "packinglist", "guarantee", "btnaddrow", "btndelrow");
        }
    }

    /**
     * @description 在操作前进行相关处理
     * @param args 操作事件类
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operate key decides the branch; only create gets extra handling, and other keys pass
        // through after the parent's handling.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        switch (key){
            case "create":
                withSave(model, args);
                break;
            default:
        }
    }

    /**
     * 执行保存或创建操作前的数据处理
     *
     * @param model 数据模型
     * @param args 操作事件参数
     */
    private void withSave(IDataModel model, BeforeDoOperationEventArgs args) {
        // checkValid throws KDBizException when the user lacks the permission, and returns false
        // on a bad mall status; only the false case reaches the cancel here.
        if (!checkValid()) {
            args.setCancel(true);
            return;
        }
        RichTextEditor contentEditor = (RichTextEditor)getControl(RICHTEXTEDITORAP);
        // The editor text is written to content_tag and content is then set to an empty string
        // before the create operation runs.
        String contentText = contentEditor.getText();
        model.setValue("content_tag", contentText);
        model.setValue("content", "");
        RichTextEditor specificationEditor = (RichTextEditor)getControl(RICHTEXTEDITORAP1);
        // Same handling as the content editor, applied to the specification editor and its
        // specification and specification_tag fields.
        String specificationText = specificationEditor.getText();
        model.setValue("specification_tag", specificationText);
        model.setValue("specification", "");
    }

    /**
     * 校验商品变更权限
     */
    private boolean checkValid() {
        // The permission is checked in the scope of the pmm app, whose id is looked up from the
        // metadata cache on each call.
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId, "pmm_prodchange_manage", "47156aff000000ac");
        if(!hasPermResult){
            throw new KDBizException(ResManager.loadKDString("无“商品变更管理”的“新增”权限，请联系管理员。", "MalProdInfoChangeUtil_5", "scm-malcore-common"));
        }
        // 商货品状态校验
        Long prodId = (Long)getModel().getValue("id");
        // 查询商品池
        QFilter prodQFilter = new QFilter("id", "=", prodId);
        // Selecting protocolentry fields yields one row per protocol entry, so one product id can
        // give several rows, each with its own pool mall status and protocol.
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage",
                "id,spunumber,protocolentry.prodpool.mallstatus mallstatus,"
                        + "protocolentry.protocol protocol", prodQFilter.toArray());
        // 如果是非标品，即未关联协议、没有录入SPU，校验商品上架状态；遇到已关联协议或已录入SPU的记录则停止校验
        for (DynamicObject prod: prods) {
            // The loop stops at the first row that has a protocol or an SPU number, so rows after
            // it are never checked; a product whose first row is such a row always passes.
            if (prod.getLong("protocol") != 0L || StringUtils.isNotBlank(prod.getString("spunumber"))) {
                break;
            }
            String mallStatus = prod.getString("mallstatus");
            // 非协议商品，上架状态只允许商品变更
            if (!MallStatusEnum.SOLD.getVal().equals(mallStatus) && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
                // The tip is shown and false is returned, so withSave cancels the create without
                // throwing.
                this.getView().showTipNotification(ResManager.loadKDString("非协议商品上架状态不是待上架/已上架，不允许变更。", "EntProdInfoChangeEdit_1", "scm-ent-formplugin"));
                return false;
            }
        }
        // Also reached when the query returns no rows.
        return true;
    }

    /**
     * 操作完成后
     *
     * @param afterDoOperationEventArgs 操作完成后事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful create continues; a cancelled or failed create opens nothing.
        if (afterDoOperationEventArgs.getOperateKey().equals("create") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 点击变更后获取变更的商品ID
            Long prodId = (Long)getModel().getValue("id");
            // 根据prod id、当前用户为创建人且状态为暂存，取最新的一张变更单
            QFilter qFilter = new QFilter("prod", "=", prodId);
            // Limiting to bills the current user created in SAVE status picks the draft that this
            // create just stored rather than another user's bill.
            qFilter.and(new QFilter("creator","=",RequestContext.get().getCurrUserId()));
            qFilter.and(new QFilter("billstatus","=",BillStatusEnum.SAVE.getVal()));
            // Sorted by createtime descending with a limit of 1, so only the newest matching draft
            // is loaded.
            DynamicObject[] prodChgDyns = BusinessDataServiceHelper.load("pmm_prodchange_manage",
                    "id,prod,oldthumbnail,thumbnail,oldpicture1,picture1,oldpicture2,picture2,oldpicture3,picture3,oldpicture4,"
                            + "picture4,entryentity."
                            + "oldvalue,entryentity.newvalue,entryentity.fieldname,entryentity.srcdata,entryentity.entryname,entryentity.srcbillentryid",
                    qFilter.toArray(), "createtime desc",1);
            // With no matching draft, nothing is opened and the current page stays open.
            if(prodChgDyns.length == 0){
                return;
            }
            DynamicObject prodChgDyn = prodChgDyns[0];
            // 检查是否变更SPU相关信息，如果变更提示信息，确定再进入变更页面。否则直接进入变更页面。
            if (MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(prodChgDyn)) {
                // The prompt only asks; the decision is handled later in confirmCallBack under
                // INFO_CHANGE_CONFIRM.
                this.getView().showConfirm(ResManager.loadKDString("变更内容涉及SPU信息，变更后将清空关联SPU，请知悉。",
                        "EntProdInfoChangeEdit_3", "scm-ent-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(INFO_CHANGE_CONFIRM, this));
                // confirmCallBack runs in a later request, so the draft id is kept in the page
                // cache for it to read.
                this.getPageCache().put("prodChangeId", prodChgDyn.getString("id"));
            } else {
                openProdChangeManage(prodChgDyn.getLong("id"));
            }
        }
    }

    /**
     * 弹窗返回事件
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (INFO_CHANGE_CONFIRM.equals(callBackId)) {
            // Read from the page cache written in afterDoOperation.
            Long prodChangeId = Long.valueOf(this.getPageCache().get("prodChangeId"));
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                // Yes opens the draft, while any other result deletes it, so an unconfirmed
                // SPU-affecting change leaves no stored bill.
                openProdChangeManage(prodChangeId);
            } else {
                DeleteServiceHelper.delete("pmm_prodchange_manage", new QFilter[]{new QFilter("id", "=", prodChangeId)});
            }
        }
    }

    /**
     * 跳转商品变更管理
     *
     * @param prodChangeId 商品变更id
     */
    private void openProdChangeManage(Long prodChangeId) {
        Map<String, Object> paramMap = new HashMap<>();
        // Opens the change bill in a new main tab in edit status, with no extra params.
        OpenFormUtil.openBasePage(this.getView(), "pmm_prodchange_manage", prodChangeId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        // The same permission as in checkValid is checked again after the page has been opened.
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId, "pmm_prodchange_manage", "47156aff000000ac");
        // 有“商品变更管理”的新增权限，把当前页面关闭，否则删除发起变更时暂存的变更单。
        if (hasPermResult) {
            // Closing this page leaves the user on the newly opened change bill.
            this.getView().close();
        } else {
            // Without the permission, the draft stored by create is removed.
            DeleteServiceHelper.delete("pmm_prodchange_manage", new QFilter[]{new QFilter("id", "=", prodChangeId)});
        }
    }

    /**
     * 页面关闭前，不检查数据是否修改
     *
     * @param e 事件类
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes check so this page closes without a prompt, including the
        // close done in openProdChangeManage.
        e.setCheckDataChange(false);
    }
}
