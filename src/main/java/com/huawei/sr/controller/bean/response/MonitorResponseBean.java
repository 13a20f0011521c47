/*
 * Wraps a monitor payload together with an ErrorEntity result to form a response body. Each
 * constructor creates a fresh ErrorEntity, so getResult is non-null unless setResult is passed
 * null. The longer constructors then set the code, the description and, in the last one, the
 * suggestion on that entity.
 */
package com.huawei.sr.controller.bean.response;

/**
 * Response body of monitor module.
 */
public class MonitorResponseBean {

    private Object data;
    private ErrorEntity result;

    /**
     * MonitorApiFilter builds the bean with this constructor and then writes through getResult()
     * directly, which depends on this default entity.
     */
    public MonitorResponseBean() {
        result = new ErrorEntity();
    }

    public MonitorResponseBean(Object data) {
        this.data = data;
        this.result = new ErrorEntity();
    }

    public MonitorResponseBean(Object data, long errorCode, String description) {
        this.data = data;
        this.result = new ErrorEntity();
        this.result.setCode(errorCode);
        this.result.setDescription(description);
    }

    public MonitorResponseBean(Object data, long errorCode, String description, String suggestion) {
        this.data = data;
        this.result = new ErrorEntity();
        this.result.setCode(errorCode);
        this.result.setDescription(description);
        this.result.setSuggestion(suggestion);
    }

    public Object getData() {
        return data;
    }

    public ErrorEntity getResult() {
        return result;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setResult(ErrorEntity result) {
        this.result = result;
    }
}
