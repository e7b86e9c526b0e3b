package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEventArgs;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEventArgs;

/**
 * 薪酬福利报表扩展插件：查询前补充过滤条件和数据权限过滤条件
 */
public interface ISalaryRptExtPlugin {

    /**
     * 查询前添加扩展过滤条件：向 args.getFilters() 添加
     */
    default void beforeQueryAddExtFilter(SalaryRptQueryParamEventArgs args) {
    }

    /**
     * 查询前构造数据权限过滤条件：非空的 args.setResultDataRuleFilters 替换原数据权限过滤条件
     */
    default void beforeQueryAddDataRuleFilter(BuildRptDataRuleFilterEventArgs args) {
    }
}
