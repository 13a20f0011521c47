/*
 * Builds a synthetic PerfStatHisFileInfo for a given time, using the metric configuration held by
 * MetricInfoCache, which is fetched from the application context. Each configured object type gets
 * a list of fake resources. LUN gets 10000 resources and every other type gets 100. Each resource
 * carries one row of identical values derived from the timestamp. The result maps each object type
 * to its resource list.
 */
package com.huawei.sr.module.collect.service;

import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.communal.metricload.MetricInfoCache;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.MetricConfigInfo;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisFileInfo;
import com.huawei.thirdpart.ism.report.sdk.model.collect.PerfStatHisObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 负责生成模拟的且测试的实时数据
 */
public class PerfDataTool
{

	// 模拟对象中的数据量

	private static final int LARGE_RESOURCE_COUNT = 10000;

	// 其它资源模拟数据量
	private static final int OTHER_RESOURCE_COUNT = 100;

	/**
	 * Period written into every generated object; it is the same value for all types and
	 * resources.
	 */
	private static final int INTERVAL = 5;

	/**
	 * 
	 * 生成模拟的PerfStatHisObject对象
	 * 
	 * @param time 生成时间
	 * @return 模拟的性能数据文件信息
	 */
	public static PerfStatHisFileInfo generateData(long time)
	{

		PerfStatHisFileInfo perfStatHisFileInfo = new PerfStatHisFileInfo();

		// LinkedHashMap keeps the object types in the order getCollectMetrics iterates them.
		Map<Integer, List<PerfStatHisObject>> objectTypeToDatasMapping = new LinkedHashMap<Integer, List<PerfStatHisObject>>();

		// 获取采集指标信息cache
		MetricInfoCache metricCache = AppContext.getBean(MetricInfoCache.class);

		// 获取将要采集的指标信息
		Map<String, MetricConfigInfo> collectMetric = metricCache.getCollectMetrics();

		// 循环遍历指标
		for (Map.Entry<String, MetricConfigInfo> entry : collectMetric.entrySet())
		{
			// 对象类型
			Integer resType = Integer.parseInt(entry.getKey());
			MetricConfigInfo metricConfigInfo = entry.getValue();
			List<PerfStatHisObject> objectDatas = new ArrayList<PerfStatHisObject>();

			// 数据类型，即指标ID列表
			List<Integer> dataTypes = new ArrayList<Integer>();

			// Metric codes must parse as integers, otherwise Integer.parseInt throws
			// NumberFormatException and no file info is returned.
			for (Metric metric : metricConfigInfo.getMetricList())
			{
				dataTypes.add(Integer.parseInt(metric.getCode()));
			}
			int resCnt = LARGE_RESOURCE_COUNT;
			// Only the LUN type gets the large count; every other type falls back to 100
			// resources.
			if (resType.intValue() != PerfStatObjectType.ObjectTypeEnum.LUN.getValue())
			{
				resCnt = OTHER_RESOURCE_COUNT;
			}
			for (int i = 0; i < resCnt; i++)
			{
				PerfStatHisObject perfStatHisObject = new PerfStatHisObject();
				// The same dataTypes list is shared by every object of this type rather than
				// copied per object.
				perfStatHisObject.setDataTypes(dataTypes);
				// Resource ids and names are the loop index as text, "0" up to "9999" for LUN.
				perfStatHisObject.setResId(i + "");
				perfStatHisObject.setStartTime(time);
				perfStatHisObject.setPeriod(INTERVAL);
				perfStatHisObject.setResName(i + "");
				perfStatHisObject.setObjectType(resType);
				List<long[]> data = new LinkedList<long[]>();
				// One value per data type, in the same order as dataTypes.
				long[] tempData = new long[dataTypes.size()];
				for (int k = 0; k < dataTypes.size(); k++)
				{
					// Milliseconds become seconds and are then reduced modulo 1000, so for time =
					// 123456789 each value is 123456 % 1000 = 456.
					tempData[k] = (time / 1000) % 1000;
				}
				data.add(tempData);
				perfStatHisObject.setData(data);
				objectDatas.add(perfStatHisObject);
			}
			objectTypeToDatasMapping.put(resType, objectDatas);
		}
		perfStatHisFileInfo.setObjectTypeToDatasMapping(objectTypeToDatasMapping);
		return perfStatHisFileInfo;
	}
}
