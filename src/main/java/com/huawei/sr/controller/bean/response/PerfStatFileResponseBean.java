/*
 * Pairs a response payload with an ErrorEntity. Every constructor creates a new ErrorEntity, so
 * getError is non-null unless setError is given null, and the three-argument form also fills in
 * its code and description.
 */
package com.huawei.sr.controller.bean.response;

public class PerfStatFileResponseBean
{
    /**
     * Untyped payload; null when the no-argument constructor is used.
     */
    private Object data;

    private ErrorEntity error;

    public PerfStatFileResponseBean()
    {
        this.error = new ErrorEntity();
    }

    public PerfStatFileResponseBean(Object data)
    {
        this.data = data;
        this.error = new ErrorEntity();
    }

    public PerfStatFileResponseBean(Object data, long code, String description)
    {
        this.data = data;
        this.error = new ErrorEntity();
        this.error.setCode(code);
        this.error.setDescription(description);
    }

    public Object getData()
    {
        return data;
    }

    public ErrorEntity getError()
    {
        return error;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public void setError(ErrorEntity error)
    {
        this.error = error;
    }
}
