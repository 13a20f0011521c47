package com.huawei.sr.controller.bean.request;

/**
 * Data injection request message bean class
 *
 */
public class InjectDataBean {
    /**
     * Enter the number of pieces of data
     */
    private int injectData = 0;

    /**
     * Number of years entered
     */
    private int injectYear = 2;

    /**
     * Total number of data items in the entered year
     */
    private int injectAllData = 0;

    /**
     * Number of data objects
     */
    private int injectObjectNum = 0;

    /**
     * Defaults apply when a setter is never called: injectYear starts at 2, the other counts at 0.
     * No setter checks ranges, so negative values are kept.
     */
    public int getInjectData() {
        return injectData;
    }

    public void setInjectData(int injectData) {
        this.injectData = injectData;
    }

    public int getInjectYear() {
        return injectYear;
    }

    public void setInjectYear(int injectYear) {
        this.injectYear = injectYear;
    }

    public int getInjectAllData() {
        return injectAllData;
    }

    public void setInjectAllData(int injectAllData) {
        this.injectAllData = injectAllData;
    }

    public int getInjectObjectNum() {
        return injectObjectNum;
    }

    public void setInjectObjectNum(int injectObjectNum) {
        this.injectObjectNum = injectObjectNum;
    }
}
