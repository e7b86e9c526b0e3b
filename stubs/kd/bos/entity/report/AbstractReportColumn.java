// Stand-in for the host platform's report column base type.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
    private String caption;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
