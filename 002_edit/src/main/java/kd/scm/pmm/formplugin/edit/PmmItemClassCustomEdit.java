/*
 * Tree-list plugin for the goods catalogue that keeps the iscontainlower checkbox hidden. It hides
 * it again at initialize, tree setup, after data binding and on every property change, so no later
 * step can make it visible.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * @description 商品目录动态表单编辑页面插件
 */
public class PmmItemClassCustomEdit extends StandardTreeListPlugin {

    /**
     * 数据填充完成后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置做后置隐藏checkbox框
        getView().setVisible(false, "iscontainlower");
    }

    /**
     * 监听页面initialize事件
     */
    @Override
    public void initialize() {
        // The parent's setup runs first; each hide follows it so that the checkbox stays hidden
        // afterwards.
        super.initialize();
        getView().setVisible(false, "iscontainlower");
    }

    /**
     * 树初始化时触发
     */
    @Override
    public void initializeTree(EventObject e) {
       super.initializeTree(e);
       getView().setVisible(false, "iscontainlower");
    }

    /**
     * 属性变化事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        //当属性变化时，保持隐藏包含下级的checkbox
        getView().setVisible(false, "iscontainlower");
    }
}
