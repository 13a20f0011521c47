/*
 * Has the same shape as the monitor response body, except that the error object sits in a field
 * named error and Lombok generates the accessors. Each constructor builds a new ErrorEntity. The
 * three- and four-argument forms then fill the code, the description and the suggestion in turn.
 */
package com.huawei.sr.controller.bean.response;

import lombok.Getter;
import lombok.Setter;

/**
 * Response body of performance management module.
 */
@Setter
@Getter
public class PerfResponseBean {
    /**
     * Returned data obj.
     */
    private Object data;

    /**
     * Returned error obj.
     */
    private ErrorEntity error;

    /**
     * Leaves data null but still gives callers an error entity to fill.
     */
    public PerfResponseBean() {
        this.error = new ErrorEntity();
    }

    public PerfResponseBean(Object data) {
        this.data = data;
        this.error = new ErrorEntity();
    }

    public PerfResponseBean(Object data, long errorCode, String description) {
        this.data = data;
        this.error = new ErrorEntity();
        this.error.setCode(errorCode);
        this.error.setDescription(description);
    }

    public PerfResponseBean(Object data, long errorCode, String description, String suggestion) {
        this.data = data;
        this.error = new ErrorEntity();
        this.error.setCode(errorCode);
        this.error.setDescription(description);
        this.error.setSuggestion(suggestion);
    }
}
