package com.huawei.sr.controller.bean.request.chart;

import java.util.List;

/**
 * 性能实体：指标实体 成员basic为基本指标，成员advance为高级指标。
 */
public class Indicators {
    /**
     * Both lists stay null when their key is absent, and their boxed elements may themselves be
     * null.
     */
    private List<Integer> basic;

    private List<Integer> advance;

    /**
     * set Basic
     *
     * @param basic basic
     */
    public void setBasic(List<Integer> basic) {
        this.basic = basic;
    }

    /**
     * get Basic
     *
     * @return Basic
     */
    public List<Integer> getBasic() {
        return this.basic;
    }

    /**
     * set Advance
     *
     * @param advance advance
     */
    public void setAdvance(List<Integer> advance) {
        // The caller's list is stored by reference, not copied.
        this.advance = advance;
    }

    /**
     * get Advance
     *
     * @return Advance
     */
    public List<Integer> getAdvance() {
        return this.advance;
    }
}
