/*
 * Describes one report column: its field code, caption, width and data type, plus flags that
 * decide whether the field is read from the query entity, hidden, frozen or grouped on, and
 * whether it becomes a field of the data set. Field code, caption, width and the hidden flag have
 * no setters. dbFieldCode, groupBy and tip start unset, and buildColumn starts true.
 */
package kd.swc.hsas.report.entity;

/**
 * 薪酬福利报表列信息
 */
public class SalaryRptColumnInfo {

    // 字段标识
    private String fieldCode;

    // 查询实体中的字段标识，为空时与字段标识相同
    private String dbFieldCode;

    private String caption;

    private int width;

    // 数据类型：text、bigint、integer、amount、date
    private String dataType;

    // 是否从查询实体查询
    private boolean query;

    private boolean hide;

    private boolean freeze;

    private boolean groupBy;

    // 是否生成报表列
    private boolean buildColumn = true;

    private String tip;

    /**
     * The six-argument form leaves the column unfrozen.
     */
    public SalaryRptColumnInfo(String fieldCode, String caption, int width, String dataType, boolean isQuery,
        boolean isHide) {
        this(fieldCode, caption, width, dataType, isQuery, isHide, false);
    }

    public SalaryRptColumnInfo(String fieldCode, String caption, int width, String dataType, boolean isQuery,
        boolean isHide, boolean isFreeze) {
        this.fieldCode = fieldCode;
        this.caption = caption;
        this.width = width;
        this.dataType = dataType;
        this.query = isQuery;
        this.hide = isHide;
        this.freeze = isFreeze;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    /**
     * Null until set; the scheme handler falls back to the field code when this is empty.
     */
    public String getDbFieldCode() {
        return dbFieldCode;
    }

    public void setDbFieldCode(String dbFieldCode) {
        this.dbFieldCode = dbFieldCode;
    }

    public String getCaption() {
        return caption;
    }

    public int getWidth() {
        return width;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }

    public boolean isHide() {
        return hide;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isGroupBy() {
        return groupBy;
    }

    public void setGroupBy(boolean groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * A false value keeps the column's data type and query field but gives it no field in the row
     * metadata.
     */
    public boolean isBuildColumn() {
        return buildColumn;
    }

    public void setBuildColumn(boolean buildColumn) {
        this.buildColumn = buildColumn;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
