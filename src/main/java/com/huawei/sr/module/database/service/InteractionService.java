/*
 * Stores charts as UTF-8 JSON in the chart column family, keyed by chart id, and maps each
 * operation onto IQueryData and IWriteData. Create assigns a fresh id and timestamp, and update
 * keeps the stored timestamp. A missing key or a failed write yields null. Reads refresh the
 * resource details of some charts from the Database resource map through ChartsUtil.updateChart
 * before returning them.
 */
package com.huawei.sr.module.database.service;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.annotation.Module;
import com.huawei.sr.controller.bean.request.chart.Chart;
import com.huawei.sr.module.database.Database;
import com.huawei.sr.module.database.bean.ResDefinition;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.database.io.inf.interaction.InteractionQuery;
import com.huawei.sr.module.database.io.inf.interaction.InteractionWrite;
import com.huawei.sr.module.export.utils.ChartsUtil;
import com.huawei.sr.utils.MetricConstant;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksIterator;
import org.springframework.beans.factory.annotation.Autowired;

@Module("DB")
public class InteractionService implements InteractionQuery, InteractionWrite {

    @Autowired
    private IQueryData queryDao;
    @Autowired
    private IWriteData writeDao;
    /**
     * Supplies the resource map, whose outer key is the object type id, used by both read methods
     * to refresh chart resources.
     */
    @Autowired
    private Database db;

    @Override
    public Chart createNewChart(Chart chart) {
        ColumnFamilyHandle chartTable = queryDao.getChartTable();
        // The id doubles as the row key, so it must be set before the write; any id the caller
        // supplied is overwritten.
        chart.setId(MonitorToolUtils.generateUUID());
        chart.setTimestamp(System.currentTimeMillis());
        boolean success = writeDao.writeData(chartTable, chart.getId().getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(chart).getBytes(StandardCharsets.UTF_8));
        if (!success) {
            return null;
        }
        return chart;
    }

    @Override
    public Chart updateChart(Chart chart) {
        ColumnFamilyHandle chartTable = queryDao.getChartTable();
        byte[] bytes = queryDao.queryDataByKey(chartTable, chart.getId().getBytes(StandardCharsets.UTF_8));
        if (null == bytes) {
            return null;
        }
        // Only the timestamp is taken from the old record and every other field comes from the
        // caller's chart; keeping the timestamp means edits do not change the order queryAllCharts
        // returns.
        Chart origin = JSON.parseObject(bytes, Chart.class);
        chart.setTimestamp(origin.getTimestamp());
        boolean success = writeDao.writeData(chartTable, chart.getId().getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(chart).getBytes(StandardCharsets.UTF_8));
        if (!success) {
            return null;
        }
        return chart;
    }

    @Override
    public boolean deleteChart(Chart chart) {
        // Requires a non-empty name, although the row itself is removed by id alone.
        if (null == chart || StringUtils.isEmpty(chart.getName())) {
            return false;
        }
        ColumnFamilyHandle chartTable = queryDao.getChartTable();
        return writeDao.deleteData(chartTable, chart.getId().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Chart querySpecifiedChart(String chartId) {
        ColumnFamilyHandle chartTable = queryDao.getChartTable();
        byte[] bytes = queryDao.queryDataByKey(chartTable, chartId.getBytes(StandardCharsets.UTF_8));
        if (null == bytes) {
            return null;
        }

        String value = new String(bytes, StandardCharsets.UTF_8);
        Chart chart = JSON.parseObject(value, Chart.class);
        // Controller charts and unparsable values are returned as stored; any other chart with an
        // object type id is refreshed from that type's resource map.
        if (chart == null
                || StringUtils.equals(chart.getObjectTypeId(),
                String.valueOf(PerfStatObjectType.ObjectTypeEnum.CONTROLLER.getValue()))) {
            return chart;
        }
        Map<String, Map<String, ResDefinition>> resourceMapCache = db.getResourceMap();
        if (StringUtils.isNotEmpty(chart.getObjectTypeId())) {
            ChartsUtil.updateChart(chart, chart.getObjectTypeId(), resourceMapCache.get(chart.getObjectTypeId()));
        }
        return chart;
    }

    @Override
    public List<Chart> queryAllCharts() {
        ColumnFamilyHandle chartTable = queryDao.getChartTable();
        List<Chart> result = new ArrayList<>();
        try (RocksIterator iterator = queryDao.getNewRocksIterator(chartTable)) {
            Map<String, String> resultMap = queryDao.queryAllLinesInTable(iterator);
            resultMap.forEach((key, value) -> result.add(JSON.parseObject(value, Chart.class)));
        }
        Map<String, Map<String, ResDefinition>> resourceMapCache = db.getResourceMap();
        result.stream().filter(Objects::nonNull).forEach(chart -> {
            // Unlike querySpecifiedChart, only the object types listed in
            // MetricConstant.LOGIC_OBJECTS are refreshed here; Integer.valueOf requires the type
            // id to be numeric.
            if (StringUtils.isNotEmpty(chart.getObjectTypeId())
                    && MetricConstant.LOGIC_OBJECTS.contains(Integer.valueOf(chart.getObjectTypeId()))) {
                ChartsUtil.updateChart(chart, chart.getObjectTypeId(),
                        resourceMapCache.get(chart.getObjectTypeId()));

            }
        });

        // Newest first: a chart with timestamp 2000 lists before one with 1000.
        result.sort(Comparator.comparingLong(Chart::getTimestamp).reversed());
        return result;
    }
}
