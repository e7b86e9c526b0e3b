/*
 * Static data set helpers: one wraps row arrays and row metadata in a data set, and the other maps
 * a column's data type word to a data set field type.
 */
package kd.swc.hsas.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * 薪酬福利报表数据集工具类
 */
public final class SalaryRptAlgoHelper {

    private SalaryRptAlgoHelper() {
    }

    /**
     * 按行元数据和行数据构造数据集，行数据为空时返回空数据集
     */
    public static DataSet buildDataSet(RowMeta rowMeta, List<Object[]> rows, String algoKey) {
        // A null row list becomes an empty list, giving an empty data set that still has the given
        // fields.
        return Algo.create(algoKey).createDataSet(rows == null ? new ArrayList<>(0) : rows, rowMeta);
    }

    /**
     * 报表列数据类型转为数据集字段类型，日期按文本处理
     */
    public static DataType getDataType(String dataType) {
        // Null and any unlisted word, including "text" and "date", map to a string field.
        if (dataType == null) {
            return DataType.StringType;
        }
        switch (dataType) {
            case "amount":
                return DataType.BigDecimalType;
            case "integer":
                return DataType.IntegerType;
            case "bigint":
                return DataType.LongType;
            default:
                return DataType.StringType;
        }
    }
}
