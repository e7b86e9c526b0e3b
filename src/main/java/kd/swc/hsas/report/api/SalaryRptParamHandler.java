package kd.swc.hsas.report.api;

import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;

/**
 * 薪酬福利报表参数处理：把报表查询参数转为报表查询对象
 */
public interface SalaryRptParamHandler {

    /**
     * 构造报表查询对象
     *
     * @param queryParam 报表查询参数
     * @return 报表查询对象
     */
    SalaryRptQueryInfo buildQueryInfo(ReportQueryParam queryParam);
}
