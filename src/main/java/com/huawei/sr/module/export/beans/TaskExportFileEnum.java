/*
 * Export file formats, each with its own power-of-two bit (1, 2, 4, 8, 16) and a format string.
 * The bits can be OR-ed into one int mask, and the strings are matched case-insensitively to find
 * formats.
 */
package com.huawei.sr.module.export.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * <任务导出类型类> <br/>
 */
public enum TaskExportFileEnum
{
    PDF(1, "pdf"),
    HTML(2, "html"),
    CSV(4, "csv"),
    XML(8,"xml"),
    XLS(16,"excel");
    
    private int value;
    
    private String exporttype;
    
    private TaskExportFileEnum(int value, String exporttype)
    {
        this.value = value;
        this.exporttype = exporttype;
    }
    
    /**
     * @return 返回 value
     */
    public int getValue()
    {
        return value;
    }
    
    /**
     * @return 返回 type
     */
    public String getExportType()
    {
        return exporttype;
    }
    
    public static boolean isSpecifiedFileType(String exportFormat, TaskExportFileEnum specifiedType)
    {
        // Case-insensitive; a null exportFormat gives false, while a null specifiedType throws
        // NullPointerException.
        return (specifiedType.getExportType().equalsIgnoreCase(exportFormat));
    }
    
    /**
     * <导出类型> <br/>
     * 
     * @param originExprotType
     * @param newExprotType
     * @return
     */
    public static int getSpecifiedType(int originExprotType, TaskExportFileEnum newExprotType)
    {
        // ORs the new format's bit into the mask, for example 1 (PDF) | 4 (CSV) = 5; adding a
        // format already present leaves the mask unchanged.
        int resultExprotType = originExprotType | (newExprotType.getValue());
        
        // Keeps only the low 16 bits, so 0x10005 becomes 5; all five flags fit within them.
        return resultExprotType & 0xFFFF;
    }
    
    /**
     * <根据传入的导出类型得到对应的枚举类型的list> <br/>
     * 
     * @param exportType
     * @return
     */
    public static List<TaskExportFileEnum> getSpecifiedTypes(String exportType)
    {
        // The format strings are all distinct, so the list holds at most one constant and is empty
        // on no match; for example, "excel" gives [XLS] and "xls" gives [].
        TaskExportFileEnum[] exportFileEnums = TaskExportFileEnum.values();
        List<TaskExportFileEnum> list = new ArrayList<TaskExportFileEnum>();
        for (TaskExportFileEnum taskExportFileEnum : exportFileEnums)
        {
            if (isSpecifiedFileType(exportType, taskExportFileEnum))
            {
                list.add(taskExportFileEnum);
                
            }
        }
        return list;
    }
    
}
