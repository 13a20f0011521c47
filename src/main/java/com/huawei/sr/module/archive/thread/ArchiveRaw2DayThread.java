/*
 * Reduces raw records to a per-metric max, min and mean for day-level archiving and leaves out
 * negative values. Resource ids come from the table's resource type. calculateAverage scans every
 * record and returns one result per metric.
 */
package com.huawei.sr.module.archive.thread;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.archive.abs.AbstractArchiveThread;
import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;

/**
 * 归档类
 *
 */
@Module("archive")
@Scope("prototype")
public class ArchiveRaw2DayThread extends AbstractArchiveThread {
    @Override
    protected List<String> getResourceIds(TableInfo info) {
        return queryDao.queryResourceIdsByResType(info.getRestype());
    }

    @Override
    protected List<ArchiveResult> calculateAverage(Map<String, String> result, int metricNum) {
        double[] sum = new double[metricNum];
        int[] num = new int[metricNum];
        // Each metric starts by counting every record and loses one for each negative value, so
        // the mean divides only by the values that were kept.
        Arrays.fill(num, result.values().size());
        double[] max = new double[metricNum];
        Arrays.fill(max, -Double.MAX_VALUE);
        double[] min = new double[metricNum];
        Arrays.fill(min, Double.MAX_VALUE);

        for (String value : result.values()) {
            // StringUtils.split merges adjacent commas, so an empty field shifts later values left
            // instead of leaving a gap.
            String[] metricValues = StringUtils.split(value, ",");

            for (int index = 0; index < metricNum; index++) {
                double metricValue;
                try {
                    // A missing or unparseable field becomes 0, which counts toward the mean and
                    // can set the minimum.
                    metricValue = index < metricValues.length
                            ? Double.parseDouble(metricValues[index])
                            : 0d;
                } catch (NumberFormatException e) {
                    metricValue = 0d;
                }

                // 过滤负数
                if (metricValue >= 0) {
                    sum[index] += metricValue;
                    if (metricValue > max[index]) {
                        max[index] = metricValue;
                    }
                    if (metricValue < min[index]) {
                        min[index] = metricValue;
                    }
                } else {
                    num[index]--;
                }
            }
        }

        List<ArchiveResult> list = new ArrayList<>();
        for (int i = 0; i < metricNum; i++) {

            ArchiveResult rs;
            // A metric with no non-negative value, including every metric of an empty map, gets -1
            // for all three.
            if (num[i] == 0) {
                rs = new ArchiveResult(-1d, -1d, -1d);
            } else {
                // 返回计算出的结果
                rs = new ArchiveResult(Math.abs(max[i]), Math.abs(min[i]),
                        Math.abs(sum[i] / num[i]));
            }
            list.add(rs);
        }

        return list;
    }
}
