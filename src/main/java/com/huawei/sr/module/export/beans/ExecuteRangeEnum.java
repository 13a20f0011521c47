/*
 * Time range choices for a task, coded 0 (custom) to 5, with valueOf(int) mapping a code back to
 * its constant.
 */
package com.huawei.sr.module.export.beans;

public enum ExecuteRangeEnum {
    RANGE_TIME_CUSTOM(0),
    RANGE_TIME_ONE_HOUR(1),
    RANGE_TIME_TWO_HOUR(2),
    RANGE_TIME_ONE_DAY(3),
    RANGE_TIME_ONE_WEEK(4),
    RANGE_TIME_ONE_MONTH(5);

    private int value;

    ExecuteRangeEnum(int value)
    {
        this.value = value;
    }

    /**
     * @return the value
     */
    public int getValue()
    {
        return value;
    }
    
    /**
     * Returns null rather than throwing when no constant has the code, for example valueOf(-1) or
     * valueOf(6).
     */
    public static ExecuteRangeEnum valueOf(int value){
        ExecuteRangeEnum[] values = ExecuteRangeEnum.values();
        for(ExecuteRangeEnum item:values){
            if(item.value==value){
                return item;
            }
        }
        return null;
    }
}
