/*
 * Shared string keys, the ".csv" suffix and the RGB background color that HeadCell applies to PDF
 * table header cells.
 */
package com.huawei.sr.module.export.beans;

import java.awt.Color;

public class CombinedTaskConstants
{
    public static final String STR_STATINFO = "statinfo";
    
    public static final String STR_DEVICEID = "deviceid";
    
    public static final String BATCH = "batch";
    
    public static final Color BG_COLOR_HEAD = new Color(238, 239, 241);
    
    public static final String CSV_SUFFIX = ".csv";
    
}
