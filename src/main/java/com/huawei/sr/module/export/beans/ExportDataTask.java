/*
 * Holds the settings of one data-export task, such as its name, file format, data type, time
 * range, target device, child parameters, output file name, language and run state, read and
 * written through plain getters and setters. The class is Serializable, and its private
 * writeObject and readObject hooks only call the default mechanisms, so every non-transient field
 * is written and read in the standard way. Most String fields start as empty strings and the range
 * bounds as 0L, while id, excuteTime, deviceName, exportType and parameters stay null until set.
 */
package com.huawei.sr.module.export.beans;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class ExportDataTask implements Serializable {

    /**
     * Fixed at 1L; changing it makes streams written with the old value fail to deserialize with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    //任务ID
    private Long id;
    
    //任务名
    private String name="";
    
    //导出文件格式
    private String fileType="";
    
    //导出数据类型
    private String dataType="";
    
    //执行时间戳
    private Long excuteTime;
    
    //time range type
    private String timeRangeType="";
    
    //开始时间
    private Long startTimeOfRange=0L;
    
    //结束时间    
    private Long  endTimeOfRange = 0L;
    
    //设备ID
    private String deviceId="";

  //indicate whether export all metrics for single object
    private boolean exportAll;
    
    //网元名
    private String deviceName;
    
    //数据来源
    private String source = "realtime";
    
    // 是否从组合任务跳转过来
    private boolean fromCombinedTask = false;
    
    // 导出的文件类型
    private String exportType;
    
    /**
     * A boxed Boolean starting at false; setPreferRaw accepts null, so code that unboxes
     * getPreferRaw must allow for a NullPointerException.
     */
    private Boolean preferRaw = false;

    //是否暂停该任务
    private boolean stopTask;
    
      //任务执行状态
    private int status;
    
    //任务关联的子任务
    private List<ExportDataTaskParameter> parameters; 
    // export file name
    private String exportFileName="";  
    // export file language
    private String lang = "";
    
    private int sortMetric;
    
    
    
    /**
     * @return the stopTask
     */
    public boolean isStopTask()
    {
        return stopTask;
    }

    /**
     * @param stopTask the stopTask to set
     */
    public void setStopTask(boolean stopTask)
    {
        this.stopTask = stopTask;
    }
    /**
     * @return the exportAll
     */
    public boolean isExportAll() {
        return exportAll;
    }

    /**
     * @param exportAll the exportAll to set
     */
    public void setExportAll(boolean exportAll) {
        this.exportAll = exportAll;
    }

    /**
     * @return the deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @param deviceName
     *            the deviceName to set
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    
    /**
     * @return the source
     */
    public String getSource() {
        // Returns "realtime" unless setSource has stored another value.
        return source;
    }

    /**
     * @param source
     *            the source to set
     */
    public void setSource(String source) {
        this.source = source;
    }

    
    /**
     * @return 返回 fromCombinedTask
     */
    public boolean isFromCombinedTask()
    {
        // False for a new task until setFromCombinedTask(true) is called.
        return fromCombinedTask;
    }
    
    /**
     * @param fromCombinedTask 对fromCombinedTask进行赋值
     */
    public void setFromCombinedTask(boolean fromCombinedTask)
    {
        this.fromCombinedTask = fromCombinedTask;
    }
    
    public String getExportType()
    {
        return exportType;
    }

    public void setExportType(String exportType)
    {
        this.exportType = exportType;
    }

    public Boolean getPreferRaw() {
        return preferRaw;
    }

    public void setPreferRaw(Boolean preferRaw) {
        this.preferRaw = preferRaw;
    }

    /**
     * Null until setId is called, since the field has no initializer.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

       public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Null until setExcuteTime is called; unboxing it to long before then throws
     * NullPointerException.
     */
    public Long getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(Long excuteTime) {
        this.excuteTime = excuteTime;
    }

    public String getTimeRangeType() {
        return timeRangeType;
    }

    public void setTimeRangeType(String timeRangeType) {
        this.timeRangeType = timeRangeType;
    }

    /**
     * Starts at 0L, but the setter also accepts null, so callers that unbox the result cannot
     * count on a value.
     */
    public Long getStartTimeOfRange() {
        return startTimeOfRange;
    }

    public void setStartTimeOfRange(Long startTimeOfRange) {
        this.startTimeOfRange = startTimeOfRange;
    }

    public Long getEndTimeOfRange() {
        return endTimeOfRange;
    }

    public void setEndTimeOfRange(Long endTimeOfRange) {
        this.endTimeOfRange = endTimeOfRange;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns the stored list itself, null until set; changes made through the returned list are
     * seen by this task.
     */
    public List<ExportDataTaskParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ExportDataTaskParameter> parameters) {
        this.parameters = parameters;
    }
    
    public String getExportFileName()
    {
        return exportFileName;
    }

    public void setExportFileName(String exportFileName)
    {
        this.exportFileName = exportFileName;
    }
    
    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }
    
    /**
     * Java serialization calls this private hook reflectively; readObject must read back exactly
     * what this writes, in the same order.
     */
    private void writeObject(ObjectOutputStream outputStream)
            throws IOException
    {
        
        outputStream.defaultWriteObject();
    }
    
    /**
     * Counterpart of writeObject; both only delegate to the default field handling, so a change to
     * one needs a matching change in the other.
     */
    private void readObject(ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException
    {
        
        inputStream.defaultReadObject();
    }

    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSortMetric() {
        return sortMetric;
    }

    public void setSortMetric(int sortMetric) {
        this.sortMetric = sortMetric;
    }
    
    

}
