/*
 * Task execution cycles, each tied to an int code from 1 to 5.
 */
package com.huawei.sr.module.export.beans;

/**
 * 任务执行周期枚举 <br/>
 */
public enum ExecuteCycleEnum {
    IMMEDIATELY(1),
    DAILY(2),
    WEEKLY(3),
    MONTHLY(4),
    JUSTONCE(5);

    private int value;

    ExecuteCycleEnum(int value)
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
     * Scans every constant for the code; an unknown code such as 0 or 6 returns null rather than
     * throwing.
     */
    public static ExecuteCycleEnum valueOf(int value){
        ExecuteCycleEnum[] values = ExecuteCycleEnum.values();
        for(ExecuteCycleEnum item:values){
            if(item.getValue()==value){
                return item;
            }
        }
        return null;
    }
}
