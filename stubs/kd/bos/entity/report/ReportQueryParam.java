// Stand-in for the host platform's report query parameter: filter, batch info, message and page id.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private final ByBatchInfo byBatchInfo = new ByBatchInfo();
    private String message;
    private String pageId;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public ByBatchInfo byBatchInfo() {
        return byBatchInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
