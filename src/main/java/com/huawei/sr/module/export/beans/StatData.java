/*
 * Serializable record of one statistic sample holding resource id and names, metric id, numeric
 * value, timestamp and a raw-data flag, with a no-argument constructor and a copy constructor.
 */
package com.huawei.sr.module.export.beans;

import java.io.Serializable;

public class StatData implements Serializable {
	/**
	 * Changing this value makes streams written with the old one fail to deserialize.
	 */
	private static final long serialVersionUID = -4711297552388088700L;
	/**
	 * String fields start empty, so their getters return "" rather than null until a setter stores
	 * null.
	 */
	private String resId = "";
	private String name = "";
	private String resuorceName = "";
	private int metricID;
	private double value;
	private long atTime;
    private boolean rawData;
    
	public StatData() {
	}

    /**
     * Copies each field from statData, which must not be null, except rawData, which keeps its
     * default of false in the copy.
     */
    public StatData(StatData statData) {
        this.resId = statData.getResId();
        this.name = statData.getName();
        this.resuorceName = statData.getResuorceName();
        this.metricID = statData.getMetricID();
        this.value = statData.getValue();
        this.atTime = statData.getAtTime();
       
    }

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMetricID() {
		return metricID;
	}

	public void setMetricID(int metricID) {
		this.metricID = metricID;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
	public long getAtTime() {
		return atTime;
	}

	public void setAtTime(long atTime) {
		this.atTime = atTime;
	}
	
	/**
	 * @return the resuorceName
	 */
	public String getResuorceName() {
		return resuorceName;
	}

	/**
	 * @param resuorceName
	 *            the resuorceName to set
	 */
	public void setResuorceName(String resuorceName) {
		this.resuorceName = resuorceName;
	}

    /**
     * 获取 rawData
     * 
     * @return 返回 rawData
     */
    public boolean isRawData()
    {
        return rawData;
    }

    /**
     * 设置 rawData
     * 
     * @param rawData
     *            对rawData进行赋值
     */
    public void setRawData(boolean rawData)
    {
        this.rawData = rawData;
    }


}
