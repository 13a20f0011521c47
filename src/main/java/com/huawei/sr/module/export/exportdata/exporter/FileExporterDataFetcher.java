/*
 * Turns a report task into chart data for export. getStatData queries either performance data
 * (through MonitorApiService) or capacity data (through CapacityApiService) for the task's time
 * range, then regroups the returned rows into StatData lists keyed by metric id. json then builds
 * one JSONObject with the report header and a "charts" array. Performance reports get one chart
 * per metric with one series per resource; capacity reports get one chart per resource with one
 * series per capacity metric. Every chart builder writes into the same JSONObject through a
 * ProcessSinOrMulObjectParam, and json must put endTime into that object before any chart is
 * built, because the x axis maximum is read back from it; setExportType may later replace the
 * default "pdf" export type.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.system.GlobalInfo;
import com.huawei.sr.controller.bean.request.dashboard.MonitorTopNPerformance;
import com.huawei.sr.controller.bean.response.monitor.MonitorPerfData;
import com.huawei.sr.exception.ReportException;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.export.beans.CustomeEntity;
import com.huawei.sr.module.export.beans.ProcessSinOrMulObjectParam;
import com.huawei.sr.module.export.beans.ReportContent;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.beans.StatData;
import com.huawei.sr.module.export.beans.TaskExportFileEnum;
import com.huawei.sr.module.export.exportdata.I18nMrg;
import com.huawei.sr.module.export.utils.ChartsUtil;
import com.huawei.sr.module.export.utils.ReportUtil;
import com.huawei.sr.service.CapacityApiService;
import com.huawei.sr.service.MonitorApiService;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.ResourceUtil;
import com.huawei.thirdpart.common.util.MathUtil;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Holds no instance state: every member is static, and service beans are looked up from AppContext
 * on each call.
 */
public class FileExporterDataFetcher {

	
	/**
	 * Unit codes chosen by getTransferUnitByMaxValue and read by getUintStr,
	 * changeCapMetricNameByUnit and changeValueByUnit; raw values are treated as MB, so GB divides
	 * by 1024 and TB by 1024*1024.
	 */
	private final static int MB = 1;
	private final static int GB = 2;
	private final static int TB  = 3;
	
	/**
	 * Performance charts pass this as the unit; it matches no switch case, so the default branches
	 * leave values unscaled.
	 */
	private final static int NO_TRANSFER = 0;
	
	public static final String NAME = "name";
	private static final String XAXIS = "xAxis";
    public static final String DEVICELOC = "deviceLoc";
    public static final String DEVICESN = "deviceSn";
    public static final String DELETEDOBJECT = "deletedObject";
    public static final String HASDATA = "hasData";
    public static final String OPTION = "option";
    public static final String SERIES = "series";
    public static final String DATA = "data";
    public static final String RESOURCETYPENAME = "resourceTypeName";
	
	private final static Logger LOGGER = LoggerFactory.getLogger(FileExporterDataFetcher.class);
	private static final String STARTTIME = "startTime";
	private static final String CHARTS = "charts";
	private static final String ID = "id";
	private static final String DEVICENAME = "deviceName";
	private static final String EXPORTTYPE = "exportType";
	private static final String ISSINGLECHAR = "isSingleObjectChart";
	private static final String ENDTIME = "endTime";
	
	/**
	 * Sort-entities value meaning the report lists its own resources; only then does getResId
	 * return their ids.
	 */
	private static final String USER_DEFINED_OBJECT = "customer";
	
	/**
	 * Divisor for the microsecond-to-millisecond conversion in delayMetricSpecialProcess.
	 */
	private static final int NUM_1000 = 1000;
	
	/**
	 * Step between MB, GB and TB, and the KB/s threshold and divisor in
	 * kbToMbMetricSpecialProcess.
	 */
	private static final int NUM_1024 = 1024;
	
	/**
	 * Endpoint read by isSupportAvailableCapFeature to list device features.
	 */
	private static final String DEVICE_FEATURE_URL = "http://127.0.0.1:5555/deviceManager/rest/xxxxxx/license/feature"; 
	
	/**
	 * Returns the entity ids in list order, but only when sort entities equals USER_DEFINED_OBJECT
	 * and the list is non-empty; otherwise it returns an empty array, which callers read as "no
	 * explicit resource selection".
	 */
	private static String[] getResId(ReportContent reportContent) {
		String[] resIds = new String[reportContent.getEntities().size()];
		int i = 0;
		if (reportContent.getSortEntities().equals(USER_DEFINED_OBJECT)
				&& CollectionUtils.isNotEmpty(reportContent.getEntities())) {
			for (CustomeEntity customeEntity : reportContent.getEntities()) {
				resIds[i++] = customeEntity.getId();
			}
			return resIds;
		}
		return new String[0];
	}
	
	/**
	 * Performance reports yield the basic indicators followed by the advance ones, with no
	 * de-duplication; for example basic [1,2] and advance [5] give [1,2,5]. Every other report
	 * type yields all supported capacity metric codes.
	 */
	private static  List<Integer> getMetricId(ReportContent reportContent) {
		List<Integer> metricIds = new ArrayList<Integer>();
		if ("performance".equals(reportContent.getReportType())) {
			if (null != reportContent.getIndicators()
					&& CollectionUtils.isNotEmpty(reportContent.getIndicators().getBasic())) {
				metricIds.addAll(reportContent.getIndicators().getBasic());
			}
			if (null != reportContent.getIndicators()
					&& CollectionUtils.isNotEmpty(reportContent.getIndicators().getAdvance())) {
				metricIds.addAll(reportContent.getIndicators().getAdvance());
			}
		} else {
			List<Metric> metrics = MetricConstant.getSupportCapacityMetrics();
			for (int i = 0; i < metrics.size(); i++) {
				// Metric codes must be numeric strings, or parseInt throws NumberFormatException.
				metricIds.add(Integer.parseInt(metrics.get(i).getCode()));
			}
		}
		return metricIds;
	}
	
	/**
	 * Returns null only when para is null; a query that finds nothing instead returns an empty map
	 * from transferPerfDataFormat. The report type picks the branch, and topRes is handed only to
	 * the performance query.
	 */
	public static Map<Integer, List<StatData>> getStatData(ReportTask task,ReportContent para,List<String> topRes) throws TopSupportException {
		if (para == null) {
			LOGGER.error("para is null");
			return null;
		}
		TimeRange range = new TimeRange(task.getBeginTime(), task.getEndTime());
		Map<Integer, List<StatData>> metric2Datas;
		if ("performance".equals(para.getReportType())) {
			metric2Datas = getMetricStataData(para, range,topRes);
		} else {
			metric2Datas = getCapcityStataData(para, range);
		}
		return metric2Datas;
	}

	/**
	 * No unit conversion happens here; capacity values are scaled later, per chart, in
	 * processSingleObject.
	 */
	private static Map<Integer, List<StatData>> getCapcityStataData(ReportContent para, TimeRange range) {
		List<MonitorPerfData> monitorPerfDataList = getMonitorCapacityData(para, range);
		Map<Integer, List<StatData>> metric2Datas = transferPerfDataFormat(monitorPerfDataList);
		return metric2Datas;
	}

	private static Map<Integer, List<StatData>> getMetricStataData(ReportContent para, TimeRange range,List<String> topRes)
			throws TopSupportException {
		List<MonitorPerfData> monitorPerfDataList = getMonitorPerfData(para, range,topRes);
		// Ids are rewritten before the reshaping step so that each StatData carries the converted
		// id as its resId and name.
		if(MetricConstant.RESTYPE_NEED_TRANSFET_ID.contains(Integer.valueOf(para.getObjectTypeEnum()))){
			monitorPerfDataList.forEach(monitorPerfData->{
				String id = monitorPerfData.getId();
				monitorPerfData.setId(ResourceUtil.getReplictionIdForPerf(id));
			});
		}
		MonitorApiService apiService = AppContext.getBean(MonitorApiService.class);
		// Unit conversion runs on the raw rows, before they are split into StatData points.
		apiService.convertUnit(monitorPerfDataList);
		Map<Integer, List<StatData>> metric2Datas = transferPerfDataFormat(monitorPerfDataList);
		return metric2Datas;
	}

	/**
	 * Appends rows with the same indicator to one list, in input order. Each row contributes one
	 * point per index up to the shorter of its timestamp and value arrays; for example, 3
	 * timestamps and 2 values give 2 points. A null or empty input yields an empty map.
	 */
	private static Map<Integer, List<StatData>> transferPerfDataFormat(List<MonitorPerfData> monitorPerfDataList) {
		Map<Integer, List<StatData>> metric2Datas = new HashMap<Integer, List<StatData>>();
		if (CollectionUtils.isEmpty(monitorPerfDataList)) {
			LOGGER.error("get data failed!");
			return metric2Datas;
		}
		for (MonitorPerfData perfData : monitorPerfDataList) {
			List<StatData> statDataList = metric2Datas.get(perfData.getIndicator());
			if (null == statDataList) {
				statDataList = new ArrayList<StatData>();
			}
			for (int index = 0; index < perfData.getTimestamp().length
					&& index < perfData.getIndicatorValues().length; index++) {
				StatData statData = new StatData();
				statData.setAtTime(perfData.getTimestamp()[index]);
				statData.setValue(perfData.getIndicatorValues()[index]);
				statData.setMetricID(perfData.getIndicator());
				statData.setResId(perfData.getId());
				statData.setName(perfData.getId());
				statDataList.add(statData);
			}
			// Putting the list back on every row is needed for the first row of an indicator, when
			// the list was just created.
			metric2Datas.put(perfData.getIndicator(), statDataList);
		}
		return metric2Datas;
	}

	/**
	 * Resource ids go into the request only when the report lists its own entities; otherwise the
	 * request carries only limit, sort indicator and sort type to narrow the results. The metric
	 * list comes from getMetricId, and the export flag is always set.
	 */
	public static List<MonitorPerfData> getMonitorPerfData(ReportContent para, TimeRange range,List<String> topRes) throws TopSupportException {
		MonitorApiService apiService = AppContext.getBean(MonitorApiService.class);
		String[] resids = getResId(para);
		List<Integer> metrics = getMetricId(para);
		MonitorTopNPerformance request = new MonitorTopNPerformance();
		if (ArrayUtils.isNotEmpty(resids)) {
			request.setResIds(resids);
		}
		request.setBeginTime(range.getStartTime());
		request.setEndTime(range.getEndTime());
		request.setComputeMode(para.getComputeMode());
		request.setIndicators(metrics.toArray(new Integer[0]));
		request.setLimit(para.getLimit());
		request.setObjectType(para.getObjectTypeEnum());
		request.setSortIndicator(para.getSortIndicator());
		request.setSortType(para.getSortType());
		request.setUseForExport(true);
		List<MonitorPerfData> monitorPerfDataList = apiService.queryTopNPerformanceData(request, topRes);
		return monitorPerfDataList;
	}

	/**
	 * Without user-chosen entities, every resource id of the object type is read from the
	 * database. Returns null when no ids remain, which transferPerfDataFormat treats like empty
	 * data.
	 */
	public static List<MonitorPerfData> getMonitorCapacityData(ReportContent para, TimeRange range) {
		CapacityApiService apiService = AppContext.getBean(CapacityApiService.class);
		String objectType = para.getObjectTypeEnum();
		List<MonitorPerfData> capDataList = null;
		String[] resids = getResId(para);
		if (ArrayUtils.isEmpty(resids)) {
			IQueryData queryDao = AppContext.getBean(IQueryData.class);
			List<String> allRedIdSet = queryDao.queryResourceIdsByResType(objectType);
			resids = allRedIdSet.toArray(new String[0]);
		}
		// The SYSTEM type always uses the single resource id "0", replacing any ids found above.
		if (objectType.equals(String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue()))) {
			resids = new String[] { "0" };
		}
		List<Integer> metricIds = getMetricId(para);
		if (ArrayUtils.isNotEmpty(resids)) {
			// Because of the && short-circuit, the device feature request is sent only for the
			// SYSTEM type; when the device reports the feature, the query switches to the
			// AVAILABLE_CAPACITY_INFO object type.
			if (objectType.equals(String.valueOf(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue()))
					&& isSupportAvailableCapFeature()) {
				objectType = String.valueOf(PerfStatObjectType.ObjectTypeEnum.AVAILABLE_CAPACITY_INFO.getValue());
			}
			capDataList = apiService.queryCapacityData(objectType, resids, metricIds.toArray(new Integer[0]), range);
		}
		return capDataList;
	}

	/**
	 * Sends a GET with a JSON content type and returns true as soon as any element of the
	 * response's "data" array has a non-null "Effective Capacity" entry. A missing array or no
	 * match gives false. Errors from the HTTP call or the parsing are not caught here.
	 */
	private static boolean isSupportAvailableCapFeature() {
		boolean isSupportAvailableCapFeature = false ; 
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity httpEntity = new HttpEntity(headers);
        RestTemplate template = RestTemplateUtils.getDefaultTemplate();
        ResponseEntity<String> resultEntity = template.exchange(DEVICE_FEATURE_URL, HttpMethod.GET, httpEntity,String.class);
        JSONObject json = JSON.parseObject(resultEntity.getBody());
        JSONArray fetures = json.getJSONArray("data");
        if(null != fetures){
        		for(int i =0;i < fetures.size();i++){
            	JSONObject jsonObject = fetures.getJSONObject(i);
            	if(null != jsonObject && null != jsonObject.get("Effective Capacity")){
            		isSupportAvailableCapFeature = true ; 
            		break;
            	}
            }
        }
        return isSupportAvailableCapFeature;
	}
	
	/**
	 * Fills the header keys first. It returns only the header when there are no metrics or no
	 * result. Otherwise performance reports get charts per metric, and capacity reports get charts
	 * per resource group. For logical object types it finally lists selected resources that no
	 * longer exist.
	 */
	public static JSONObject json(ReportTask task, ReportContent para,Map<Integer, List<StatData>> result,List<String> topRes) throws JSONException {
		JSONObject obj = new JSONObject();
		long startTime = task.getBeginTime();
		obj.put(STARTTIME, startTime);
		String language = task.getLanguage();
		Locale locale = ChartsUtil.getLocale(language);
		obj.put(RESOURCETYPENAME, ReportUtil.getI18nInfo("ism.report.resourceType." + para.getObjectTypeEnum(), language));
		GlobalInfo globalInfo = AppContext.getBean(GlobalInfo.class);
		obj.put(DEVICENAME, globalInfo.getDeviceInfo().getDeviceName());
		obj.put("deviceid", globalInfo.getDeviceInfo().getDevSn());
		// Must be set before the chart builders run, since getExportMaxTime reads it back as the x
		// axis maximum.
		obj.put(ENDTIME, task.getEndTime());
		// Default value; setExportType overwrites it for HTML or XLS output.
		obj.put(EXPORTTYPE, "pdf");
		List<Integer> metrics = getMetricId(para);
		boolean isMergeData = isNeedMergeData(task);
        if (CollectionUtils.isEmpty(metrics) || result == null) {
        		LOGGER.info("result is null, id :{}", para.getId());
            return obj;
        }
        ProcessSinOrMulObjectParam prsSinOrMulObjPrm = new ProcessSinOrMulObjectParam();
        prsSinOrMulObjPrm.setReportContent(para);
        prsSinOrMulObjPrm.setJsonObject(obj);
        prsSinOrMulObjPrm.setLocale(locale);
        prsSinOrMulObjPrm.setMergeData(isMergeData);
        prsSinOrMulObjPrm.setMetrics(metrics);
        prsSinOrMulObjPrm.setResIds(topRes);
        prsSinOrMulObjPrm.setStartTime(startTime);
        prsSinOrMulObjPrm.setResType(Integer.parseInt(para.getObjectTypeEnum()));
        if ("performance".equalsIgnoreCase(para.getReportType())) {
        		prsSinOrMulObjPrm.setPerformance(true);
        		prsSinOrMulObjPrm.setResult(result);
    			processMultiObject(prsSinOrMulObjPrm);
    		} else {
    			// Capacity grouping is seeded from the report's own entity ids, not from topRes,
    			// so each selected resource gets a chart even if it has no data.
    			List<String> resIds = Arrays.asList(getResId(para));
    			Map<String,Map<Integer, List<StatData>>> grouped = groupCapcity(result, resIds);
    			// Each call appends one chart and sets isSingleObjectChart to true, so the flag
    			// needs the correction below.
    			for (Iterator<Map.Entry<String,Map<Integer, List<StatData>>>> it = grouped.entrySet().iterator(); it.hasNext();) {
    				Map.Entry<String,Map<Integer, List<StatData>>> entry = it.next();
        	    		prsSinOrMulObjPrm.setPerformance(false);
        	    		prsSinOrMulObjPrm.setResult(entry.getValue()); 
        	    		processSingleObject(prsSinOrMulObjPrm, entry.getKey());
    			}
    			// groupCapcity always returns at least one group, so this resets the flag exactly
    			// when there are several resource charts.
    			if ( grouped.size() != 1 ) {
    				obj.remove(ISSINGLECHAR);
    				obj.put(ISSINGLECHAR, false);
    			}
		}       
       List<String> deleteObjects = getNotExistIds(para, topRes);
       if(!CollectionUtils.isEmpty(deleteObjects)) {
    		obj.put(DELETEDOBJECT, getIdAndNames(deleteObjects, para));
       }
		return obj;
	}
	
	/**
	 * Builds a comma-separated list of "name(id)" entries. The name is the matching entity's name,
	 * or empty when no entity matches, passed through replaceSpecialSymbol for the object type.
	 */
	private static String getIdAndNames(List<String> ids, ReportContent para) {
		if(CollectionUtils.isEmpty(ids)) {
			return "";
		}
		List<String> resNameAndIds = new ArrayList<>();
		for(String id:ids) {
			StringBuilder sb = new StringBuilder();
		String resName = getResName(id, para);
		sb.append(ResourceUtil.replaceSpecialSymbol(para.getObjectTypeEnum(), resName)).append("(").append(id).append(")");
		resNameAndIds.add(sb.toString());
		}
		return StringUtils.join(resNameAndIds, ",");
	}

	/**
	 * Linear scan that returns the first matching entity's name, or "" when no entity has the id.
	 */
	private static String getResName(String id, ReportContent para) {
		String resName = "";
		for(CustomeEntity entity : para.getEntities()) {
			if(entity.getId().equals(id)) {
				resName = entity.getName();
				break;
			}
		}
		return resName;
		
	}

	/**
	 * Only object types in LOGIC_OBJECTS are checked; others always give an empty list. When the
	 * report lists entities, their ids are checked; otherwise the ids passed in are used.
	 */
	private static List<String> getNotExistIds(ReportContent reportContent, List<String> ids) {
		List<String> result = new ArrayList<>();
		Integer resType = Integer.parseInt(reportContent.getObjectTypeEnum());
		if(!MetricConstant.LOGIC_OBJECTS.contains(resType)) {
			return result;
		}
		IQueryData queryDao = AppContext.getBean(IQueryData.class);
		if(CollectionUtils.isNotEmpty(reportContent.getEntities()) )  {
			for(CustomeEntity entity : reportContent.getEntities()) {
				chekIdExist(result, resType, queryDao, entity.getId());
			}
		} else {
			for(String id : ids) {
				chekIdExist(result, resType, queryDao, id);
			}
		}
		return result;
	}

	/**
	 * An id is reported as missing only when the database has no definition and the REST check
	 * also fails; the REST call is made only after the database lookup returns null.
	 */
	private static void chekIdExist(List<String> result, Integer resType, IQueryData queryDao, String id) {
		ResDefinition resDefinition = queryDao.queryResourceDefByResId(String.valueOf(resType), id);
		if(null == resDefinition && !ResourceUtil.checkIdExistFromRest(id, resType)) {
			result.add(id);
		}
	}
	/**
	 * Returns -1 when endTime is absent, and setXYAxis then leaves out the x axis maximum.
	 */
	private static long getExportMaxTime(JSONObject jsonObj) throws JSONException {
		long maxTime = -1;
		if(jsonObj.containsKey(ENDTIME)){
			maxTime = jsonObj.getLong(ENDTIME);
		}
		return maxTime;
	}

	private static boolean isNeedMergeData(ReportTask task) throws JSONException {
		return false;
	}

	/**
	 * Rejects null arguments and any type other than PDF, HTML or XLS with a ReportException, then
	 * replaces exportType with the enum's export type string. A put failure is logged and rethrown
	 * wrapped in a ReportException.
	 */
	public static void setExportType(JSONObject obj, TaskExportFileEnum pdfOrHtmlOrExcel) throws ReportException {
		if (obj == null || pdfOrHtmlOrExcel == null) {
			throw new ReportException("param is null", ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR);
		}
		if(pdfOrHtmlOrExcel != TaskExportFileEnum.PDF && pdfOrHtmlOrExcel != TaskExportFileEnum.HTML
				&&  pdfOrHtmlOrExcel !=TaskExportFileEnum.XLS) {
			throw new ReportException("[Only pdf html excecl support.]Invalid support type:" + pdfOrHtmlOrExcel, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR);
		}
		obj.remove(EXPORTTYPE);
		try {
			obj.put(EXPORTTYPE, pdfOrHtmlOrExcel.getExportType());
		} catch (JSONException e) {
			LOGGER.error("Error when put.", e);
			throw new ReportException("Error when put" + pdfOrHtmlOrExcel, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, e);
		}
	}
	

	
	
	/**
	 * Units other than GB and TB, including NO_TRANSFER, are labelled "(MB)".
	 */
	private static String getUintStr(int unit) {
		switch (unit) {
		case GB:
			return "(GB)";
		case TB:
			return "(TB)";
		case MB:
		default:
			return "(MB)";
		}
	}
	
	/**
	 * Only an "(MB)" suffix in the localized name is changed; a name without it is returned
	 * unchanged.
	 */
	private static String changeCapMetricNameByUnit(String metricName, int unit) {
		switch (unit) {
		case GB:
			return metricName.replace("(MB)","(GB)");
		case TB:
			return metricName.replace("(MB)","(TB)");
		case MB:
		default:
			return metricName;	
		}
	}

	/**
	 * Returns "--" for max, min and avg when the list is empty, or holds one point whose time is
	 * 1000. Otherwise the statistics are scaled to the unit and formatted with
	 * MathUtil.formatDoubleWithPrecision3. Example: values 1024, 2048 and 3072 with unit GB give
	 * max 3, min 1 and avg 2 (6144/3 = 2048, and 2048/1024 = 2).
	 */
	public static JSONObject getStatInfo(List<StatData> datas, int unit) throws JSONException {
		JSONObject stat = new JSONObject();
		if (CollectionUtils.isEmpty(datas) || (1 == datas.size() && datas.get(0).getAtTime() == 1000)) {
			stat.put("max", "--");
			stat.put("min", "--");
			stat.put("avg", "--");
			return stat;
		}

		// Starts from -Double.MAX_VALUE rather than Double.MIN_VALUE, which is positive, so an
		// all-negative series still yields its true maximum.
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		double sum = 0;
		for (StatData d : datas) {
			max = Math.max(max, d.getValue());
			min = Math.min(min, d.getValue());
			sum += d.getValue();
		}
		double avg = sum / datas.size();
		stat.put("max", MathUtil.formatDoubleWithPrecision3( changeValueByUnit(max, unit)));
		stat.put("min", MathUtil.formatDoubleWithPrecision3( changeValueByUnit(min, unit)));
		stat.put("avg", MathUtil.formatDoubleWithPrecision3( changeValueByUnit(avg, unit)));
		return stat;
	}
	
	/**
	 * One unit is chosen from the largest value across all metrics of the chart, so every series
	 * and stat in that chart shares the same scale.
	 */
	private static int getTransferUnitByChartData(Map<Integer, List<StatData>> dataMap) {
		double maxValue = getMaxValue(dataMap);
		return getTransferUnitByMaxValue(maxValue);
	}

	/**
	 * Starting from 0 means empty or all-negative data give 0, which maps to MB.
	 */
	private static double getMaxValue(Map<Integer, List<StatData>> dataMap) {
		double maxValue = 0;
		for (Iterator<Map.Entry<Integer, List<StatData>>> it = dataMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, List<StatData>> entry = it.next();
			for (StatData data : entry.getValue()) {
				maxValue = Math.max(maxValue, data.getValue());
			}
		}
		return maxValue;
	}
	
	/**
	 * The comparisons are strict. For example, 1024 gives 1024/1024 = 1, which is not > 1, so MB;
	 * 2048 gives GB; 1048576 gives 1048576/1048576 = 1, so GB; 1048577 gives TB.
	 */
	private static int getTransferUnitByMaxValue(double maxValue) {

		if (maxValue / (NUM_1024 * NUM_1024) > 1) {
			return TB;
		}
		if (maxValue / (NUM_1024 ) > 1) {
			return GB;
		}
		return MB;
	}

	/**
	 * The x axis always gets the start time as its minimum; the maximum is added only when it is
	 * positive.
	 */
	private static void setXYAxis(long minTime, long maxTime, JSONObject optionObject, String yAxisName) throws JSONException {
		optionObject.put("yAxisName", yAxisName);
		JSONObject xAxisObj = new JSONObject();
		xAxisObj.put("min", minTime);
		if(maxTime > 0) {
			xAxisObj.put("max", maxTime);
		}
		optionObject.put(XAXIS, xAxisObj);
	}

	/**
	 * The series name is the resource name, or "" for a null resource. Each point becomes a [time,
	 * value] pair with the value scaled to the unit and formatted; a null list gives an empty data
	 * array.
	 */
	private static JSONObject getSingleSeriesLineObject(ResDefinition res, List<StatData> curResDatas, int unit) throws JSONException {
		JSONObject singleSerieObject = new JSONObject();
		singleSerieObject.put(NAME, res == null?"":res.getResName());
		JSONArray singleSerieObjectDatas = new JSONArray();
		if (curResDatas != null) {
			for (StatData data : curResDatas) {
				JSONArray dateAndData = new JSONArray();
				dateAndData.add(data.getAtTime());
				dateAndData.add(MathUtil.formatDoubleWithPrecision3(changeValueByUnit(data.getValue(), unit)));
				singleSerieObjectDatas.add(dateAndData);
			}
		}
		singleSerieObject.put(DATA, singleSerieObjectDatas);
		return singleSerieObject;
	}
	
	/**
	 * Example: 3145728 with TB gives 3145728/1048576 = 3; with GB it gives 3072.
	 */
	private static double changeValueByUnit(double value, int unit) {
		double newValue;
		switch (unit) {
		case GB:
			newValue = value / NUM_1024;
			break;
		case TB:
			newValue = value /  (NUM_1024 *NUM_1024);
			break;
		case MB:
		default:
			newValue = value;
		}
		return newValue;
	}
	
	/**
	 * Builds one chart per metric, in metric order, and replaces the "charts" key. A metric
	 * missing from the result is passed on as null and drawn as an empty chart.
	 */
	private static void processMultiObject(ProcessSinOrMulObjectParam preSinOrMulObjPrm) {
		JSONArray chartsArray = new JSONArray();
		JSONObject obj = preSinOrMulObjPrm.getJsonObject();
		obj.put(ISSINGLECHAR, false);
		List<Integer> metrics = preSinOrMulObjPrm.getMetrics();
		Map<Integer, List<StatData>> result = preSinOrMulObjPrm.getResult();
		List<String> resIds = preSinOrMulObjPrm.getResIds();
		for (Integer metric : metrics) {
			JSONObject singleChart = new JSONObject();
			List<StatData> stats = result.get(metric);
			processSingleChart(resIds, metric, singleChart, stats, preSinOrMulObjPrm);
			chartsArray.add(singleChart);
		}
		obj.put(CHARTS, chartsArray);
	}

	
	/**
	 * Runs only for metrics flagged by MetricConstant.isUsMetric. It divides series points and
	 * statistics by 1000, and changes "(us)" to "(ms)" in series names and the y axis name.
	 */
	private static void delayMetricSpecialProcess(JSONObject optionObject,Integer metric){
		if(!MetricConstant.isUsMetric(metric)){
			return;
		}
		JSONArray seriesArray = optionObject.getJSONArray(SERIES);
		JSONArray newSeriesArray = toReverseSeriesArray(seriesArray);
		optionObject.put(SERIES, newSeriesArray);
		
		// processSingleChart always stores statinfo before calling this, so the array is present.
		JSONArray statInfo = optionObject.getJSONArray("statinfo");
		JSONArray newStatInfo = new JSONArray();
		for(int i = 0;i<statInfo.size();i++){
			JSONObject stat = (JSONObject) statInfo.get(i);
			try{
				stat.put("max", MathUtil.formatDoubleWithPrecision3(stat.getDouble("max")/NUM_1000));
				stat.put("avg", MathUtil.formatDoubleWithPrecision3(stat.getDouble("avg")/NUM_1000));
				stat.put("min", MathUtil.formatDoubleWithPrecision3(stat.getDouble("min")/NUM_1000));
			}catch(Exception e){
				LOGGER.info("stat turn to us error");
			}
			newStatInfo.add(stat);
		}
		optionObject.put("statinfo", newStatInfo);
		optionObject.put("yAxisName", optionObject.getString("yAxisName").replace("(us)", "(ms)"));
	}
	
	/**
	 * Runs only for metrics flagged by MetricConstant.iskBPerSecondMetric, and converts only when
	 * at least one point's value, read as a long, is at least 1024. For example, points 512 and
	 * 1500 trigger the conversion and become 0.5 and about 1.465; a largest value of 1023.9
	 * truncates to 1023 and leaves the chart unchanged.
	 */
	private static void kbToMbMetricSpecialProcess(JSONObject optionObject, Integer metric) {
		String name = optionObject.getString("yAxisName");
		boolean isNeedTrans = false;
		if (!MetricConstant.iskBPerSecondMetric(metric)) {
			return;
		}
		JSONArray seriesArray = optionObject.getJSONArray(SERIES);
		for (int i = 0; i < seriesArray.size(); i++) {
			JSONObject series = seriesArray.getJSONObject(i);
			JSONArray dataArray = series.getJSONArray(DATA);
			for (int j = 0; j < dataArray.size(); j++) {
				JSONArray data = dataArray.getJSONArray(j);
				if (data.getLong(1) >= NUM_1024) {
					isNeedTrans = true;
					break;
				}
			}
			if (isNeedTrans) {
				break;
			}
		}
		if (!isNeedTrans) {
			return;
		}
		JSONArray newSeriesArray = kbToMbtoReverseSeriesArray(seriesArray);
		optionObject.put(SERIES, newSeriesArray);

		JSONArray statInfo = optionObject.getJSONArray("statinfo");
		JSONArray newStatInfo = new JSONArray();
		for (int i = 0; i < statInfo.size(); i++) {
			JSONObject stat = (JSONObject) statInfo.get(i);
			// Only NumberFormatException is caught here, so "--" placeholders are logged and kept.
			try {
				stat.put("max", MathUtil.formatDoubleWithPrecision3(stat.getDouble("max") / NUM_1024));
				stat.put("avg", MathUtil.formatDoubleWithPrecision3(stat.getDouble("avg") / NUM_1024));
				stat.put("min", MathUtil.formatDoubleWithPrecision3(stat.getDouble("min") / NUM_1024));
			} catch (NumberFormatException e) {
				LOGGER.info("stat turn to us \uff0c{}",e.getMessage());
			}
			newStatInfo.add(stat);
		}
		optionObject.put("statinfo", newStatInfo);
		optionObject.put("yAxisName", optionObject.getString("yAxisName").replace("(KB/s)", "(MB/s)"));
	}

	/**
	 * Reuses each series object but gives it new [time, value/1000] point arrays and renames
	 * "(us)" to "(ms)". Series with no data are passed through untouched, including their names.
	 */
	private static JSONArray toReverseSeriesArray(JSONArray seriesArray) {
		JSONArray dataArrayNew = null;
		JSONArray dataNew = null;
		JSONObject series = null;
		JSONArray dataArray = null;
		JSONArray data = null;

		JSONArray newSeriesArray = new JSONArray();
		for (int i = 0; i < seriesArray.size(); i++) {
			series = seriesArray.getJSONObject(i);
			dataArray = series.getJSONArray(DATA);
			if (null == dataArray || dataArray.size() == 0) {
				newSeriesArray.add(series);
				continue;
			}
			series.put(NAME, ReportUtil.getJSONStrVal(series,NAME).replace("(us)","(ms)"));
			dataArrayNew = new JSONArray();
			for (int j = 0; j < dataArray.size(); j++) {
				data = dataArray.getJSONArray(j);
				dataNew = new JSONArray();
				dataNew.add(data.getLong(0));
				dataNew.add(data.getDouble(1)/NUM_1000);
				dataArrayNew.add(dataNew);
			}
			series.put(DATA, dataArrayNew);
			newSeriesArray.add(series);
		}
		return newSeriesArray;
	}
	
	/**
	 * Same rebuilding with value/1024; series names are left alone, and the caller renames only
	 * the y axis.
	 */
	private static JSONArray kbToMbtoReverseSeriesArray(JSONArray seriesArray) {
		JSONArray dataArrayNew = null;
		JSONArray dataNew = null;
		JSONObject series = null;
		JSONArray dataArray = null;
		JSONArray data = null;

		JSONArray newSeriesArray = new JSONArray();
		for (int i = 0; i < seriesArray.size(); i++) {
			series = seriesArray.getJSONObject(i);
			dataArray = series.getJSONArray(DATA);
			if (null == dataArray || dataArray.size() == 0) {
				newSeriesArray.add(series);
				continue;
			}
			dataArrayNew = new JSONArray();
			for (int j = 0; j < dataArray.size(); j++) {
				data = dataArray.getJSONArray(j);
				dataNew = new JSONArray();
				dataNew.add(data.getLong(0));
				dataNew.add(data.getDouble(1)/NUM_1024);
				dataArrayNew.add(dataNew);
			}
			series.put(DATA, dataArrayNew);
			newSeriesArray.add(series);
		}
		return newSeriesArray;
	}
	
	/**
	 * Adds one capacity chart for one resource, with one series and one stat per report capacity
	 * metric, in the order of MetricConstant.getReportCapacityMetrics. The unit comes from this
	 * resource's largest value, and the chart title is "Capacity" plus the unit label, for example
	 * "Capacity(GB)".
	 */
	private static void processSingleObject(ProcessSinOrMulObjectParam preSinOrMulObjPrm, String singleResId) {
		long minTime = preSinOrMulObjPrm.getStartTime();
		Locale locale = preSinOrMulObjPrm.getLocale();
		Map<Integer, List<StatData>> result= preSinOrMulObjPrm.getResult();
		int unit = getTransferUnitByChartData(result);
		JSONObject obj = preSinOrMulObjPrm.getJsonObject();
		long maxTime = getExportMaxTime(obj);
		obj.put(ISSINGLECHAR, true);	
		
		ResDefinition r = getResourceBean(preSinOrMulObjPrm, singleResId);
		
		// Appending to the existing array lets json call this once per resource group and collect
		// all the charts.
		JSONArray chartsArray = obj.getJSONArray(CHARTS);
		if (chartsArray == null) {
			chartsArray = new JSONArray();
		}
		JSONObject singleChart = new JSONObject();
		singleChart.put(HASDATA, true);
		singleChart.put("chartTitle", "Capacity" + getUintStr(unit));

		JSONObject optionObject = new JSONObject();
		JSONArray seriesArray = new JSONArray();
		JSONArray statInfo = new JSONArray();
		for(Metric metric : MetricConstant.getReportCapacityMetrics()){
			// A metric with no data for this resource gives a null list, which produces an empty
			// series and "--" statistics.
			List<StatData> stats = result.get(Integer.parseInt(metric.getCode()));
			JSONObject singleSerieObject = getSingleSeriesLineObject(r, stats, unit);
			I18nMrg i18n = AppContext.getBean(I18nMrg.class);
			String metricTitle = i18n.getString("ism.report.metric.name." + metric.getCode(), locale);
			metricTitle = changeCapMetricNameByUnit(metricTitle, unit);
			singleSerieObject.put(NAME,  metricTitle);
			JSONObject stat = getStatInfo(stats, unit);
			statInfo.add(stat);
			seriesArray.add(singleSerieObject);
		}
		
		
		// The y axis shows the resource name, since the chart plots several metrics of one
		// resource.
		String yAxisName = r ==null ? "--":r.getResName();
		
		setXYAxis(minTime, maxTime, optionObject, yAxisName);

		optionObject.put("statinfo", statInfo);
		optionObject.put(SERIES, seriesArray);
		singleChart.put(OPTION, optionObject);
		chartsArray.add(singleChart);
		obj.put(CHARTS, chartsArray);
	}

	/**
	 * With no stats, the chart gets hasData false, one empty series and an empty statinfo.
	 * Otherwise it gets one unscaled series and one stat per resource, in the order groupData
	 * produces. The metric's localized name becomes the y axis name before the us and KB/s
	 * adjustments.
	 */
	private static void processSingleChart(List<String> resIds, Integer metric, JSONObject singleChart,
			List<StatData> stats, ProcessSinOrMulObjectParam preSinOrMulObjPrm) {
		long minTime = preSinOrMulObjPrm.getStartTime();
		JSONObject jsonObject = preSinOrMulObjPrm.getJsonObject();
		long maxTime = getExportMaxTime(jsonObject);
		Locale locale = preSinOrMulObjPrm.getLocale();
		JSONObject optionObject = new JSONObject();
		optionObject.put(ID, metric);
		JSONArray seriesArray = new JSONArray();
		JSONArray statInfo = new JSONArray();
		if (CollectionUtils.isEmpty(stats)) {	
			singleChart.put(HASDATA, false);

			JSONObject singleSeriesObject = new JSONObject();
			JSONArray singleSeriesNoDataArray = new JSONArray();
			singleSeriesObject.put(DATA, singleSeriesNoDataArray);
			seriesArray.add(singleSeriesObject);
		} else {
			singleChart.put(HASDATA, true);
			List<StatData> curResDatas = null;
			List<String> resourceIds = new ArrayList<>();
			Map<String, List<StatData>> map = groupData(stats, resIds, resourceIds);
			for (String resourceId : resourceIds) {
				curResDatas = map.get(resourceId);
				ResDefinition r = getResourceBean(preSinOrMulObjPrm, resourceId);
				JSONObject singleSerieObject = getSingleSeriesLineObject(r, curResDatas, NO_TRANSFER);
				seriesArray.add(singleSerieObject);
				JSONObject stat = getStatInfo(curResDatas, NO_TRANSFER);
				statInfo.add(stat);
			}
		}
		optionObject.put(SERIES, seriesArray);
		optionObject.put("statinfo", statInfo);
		I18nMrg i18n = AppContext.getBean(I18nMrg.class);
		setXYAxis(minTime, maxTime, optionObject, i18n.getString("ism.report.metric.name." + metric, locale));
		
		// Both adjustments run after series and statinfo are in place, because they rewrite those
		// arrays.
		delayMetricSpecialProcess(optionObject,metric);
		kbToMbMetricSpecialProcess(optionObject,metric);
		singleChart.put(OPTION, optionObject);
		// Read after the adjustments, so the title reflects any "(ms)" or "(MB/s)" rename.
		singleChart.put("chartTitle", optionObject.getString("yAxisName"));
	}

	/**
	 * Rewrites the id for resource types in RESTYPE_NEED_TRANSFET_ID before the database lookup.
	 * Never returns null: when no definition is found, it builds one from the id and the report
	 * entity's name. In both cases the name goes through replaceSpecialSymbol.
	 */
	private static ResDefinition getResourceBean(ProcessSinOrMulObjectParam preSinOrMulObjPrm, String curResId) {
		if(MetricConstant.RESTYPE_NEED_TRANSFET_ID.contains(preSinOrMulObjPrm.getResType())){
			curResId = ResourceUtil.getReplictionIdForPerf(curResId);
		}
		IQueryData queryDao = AppContext.getBean(IQueryData.class);
		ResDefinition resDefinition = queryDao.queryResourceDefByResId(String.valueOf(preSinOrMulObjPrm.getResType()), curResId);
		if(null != resDefinition) {
			resDefinition.setResName(ResourceUtil.replaceSpecialSymbol(String.valueOf(preSinOrMulObjPrm.getResType()), resDefinition.getResName()));
		} else {
			resDefinition = new ResDefinition(curResId, ResourceUtil.replaceSpecialSymbol(String.valueOf(preSinOrMulObjPrm.getResType()),getResName(curResId, preSinOrMulObjPrm.getReportContent())));
		}
		return resDefinition;
	}

	/**
	 * Seeds an empty map for every selected id, so resources without data still get a chart. It
	 * then files each point under its resId and metric, adding resIds that were not selected. If
	 * nothing was seeded or filed, a single "" group with no data is returned, so one chart is
	 * still drawn.
	 */
	private static Map<String, Map<Integer, List<StatData>>> groupCapcity(Map<Integer, List<StatData>> result,List<String> resIds) {
		Map<String, Map<Integer, List<StatData>>> grouped = new HashMap<>();
		for(String resId: resIds){
			grouped.put(resId, new HashMap<>());
		}
		for (Iterator<Map.Entry<Integer, List<StatData>>> it = result.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, List<StatData>> metric2statsEntry = it.next();
			Integer metric = metric2statsEntry.getKey();
			List<StatData> metricDatas = metric2statsEntry.getValue();
			for (StatData data : metricDatas) {
				Map<Integer, List<StatData>> resDatas = grouped.get(data.getResId());
				if (resDatas == null) {
					resDatas = new HashMap<>();
					grouped.put(data.getResId()+"", resDatas);
				}

				List<StatData> singleMetricDatas = resDatas.get(metric);
				if (singleMetricDatas == null) {
					singleMetricDatas = new ArrayList<>();
					resDatas.put(metric, singleMetricDatas);
				}
				singleMetricDatas.add(data);
			}
		}
		if (MapUtils.isEmpty(grouped)) {
			grouped.put("", new HashMap<>());
		}
		return grouped;
	}

	/**
	 * Fills resourceIds in order of first appearance in stats, then appends each requested id that
	 * has no data, paired with an empty list. For example, stats for b, a, b and resIds [a, c]
	 * give resourceIds [b, a, c], with c empty. Null stats return an empty map and leave
	 * resourceIds untouched.
	 */
	private static Map<String, List<StatData>> groupData(List<StatData> stats, List<String> resIds,
			List<String> resourceIds) {
		Map<String, List<StatData>> map = new HashMap<String, List<StatData>>();
		if (stats == null) {
			return map;
		}
		List<StatData> matchedRes = null;
		for (StatData d : stats) {
			matchedRes = map.get(d.getResId());
			if (matchedRes == null) {
				matchedRes = new ArrayList<StatData>();
				map.put(d.getResId(), matchedRes);
				resourceIds.add(d.getResId());
			}
			matchedRes.add(d);
		}
		for (String resId : resIds) {
			if (null == map.get(resId)){
				map.put(resId, new ArrayList<StatData>());
				resourceIds.add(resId);
			}
		}
		return map;
	}
}
