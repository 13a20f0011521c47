/*
 * Keeps a sliding window of the most recent samples for one monitored series and decides whether
 * the whole window breaches a threshold's alarm condition or meets its recovery condition. offer
 * trims the window to the current limit before appending. alarmOrResume only returns a non-zero
 * verdict once the window holds exactly limit samples. The limit can change between calls through
 * setLimit, and the next offer trims to the new size. unitConvert and judgeCondition apply the
 * same indicator list, scaling the configured target up or a sample down by 1000.
 */
package com.huawei.sr.module.warning.bean;

import com.huawei.sr.module.database.bean.ConditionType;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.warning.utils.ThresholdAlarmConstant;

import java.util.LinkedList;
import java.util.List;

/**
 * 数据监听队列
 *
 */

public class WarningQueue {

    private List<Double> queue = new LinkedList<Double>();

    /**
     * Volatile, so a limit written by setLimit on one thread is seen by the thread that next calls
     * offer or alarmOrResume.
     */
    private volatile int limit;

    private int statusCode;

    public WarningQueue(int limit) {
        this.limit = limit;
    }

    /**
     * 往指定的队列中添加一个数据
     * @param ele 数值
     */
    public void offer(Double ele) {
        LinkedList<Double> queueList = (LinkedList<Double>) queue;
        if (queueList.size() >= limit) {
            // Removes enough of the oldest samples that the list holds limit - 1 before appending,
            // even when an earlier shrink left it oversized. For example, limit 3 with 3 held
            // removes 1, and a limit lowered to 2 with 5 held removes 4, leaving 2 after the
            // append.
            int index = queueList.size() - limit + 1;
            while (index -- > 0) {
                queueList.poll();
            }
        }

        queueList.offer(ele);
    }

    /**
     * 更新门限配置之后重设队列大小
     * @param limit 队列大小
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * 设置上一次的监测状态
     *
     * @param statusCode 状态
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * 查询上一次的监测状态
     *
     * @return 结果
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 清空当前缓存数据
     */
    public void clearQueue() {
        queue.clear();
    }

    /**
     * 根据输入的门限条件判断队列数据是否满足门限告警或恢复条件
     * @param threshold 门限条件
     * @return 判断结果
     */
    public int alarmOrResume(ThresholdIndicator threshold) {
        // A window that is not yet full, or is still oversized after a shrink, gives no verdict,
        // so a single outlying sample cannot raise or clear an alarm.
        if (queue.size() == limit) {
            // 监测到的数据是否满足门限告警
            boolean reachLimit = true;

            // 监测到的数据是否满足门限恢复
            boolean reachResume = true;
            for (double value : queue) {
                reachLimit = reachLimit && judgeCondition(threshold.getLimitType(), value,
                        threshold.getLimitValue(), threshold.getIndicator());
                reachResume = reachResume && judgeCondition(threshold.getRecoverType(), value,
                        threshold.getRecoverValue(), threshold.getIndicator());

                // Once a sample has failed both conditions, neither flag can become true again, so
                // the remaining samples are skipped.
                if (!reachLimit && !reachResume) {
                    break;
                }
            }

            // Alarm takes precedence over recovery. With GT 80 as the alarm condition and LT 60 as
            // recovery, [85, 90, 82] gives 1, [50, 55, 40] gives -1, and [85, 50, 90] gives 0.
            return reachLimit ? 1 : reachResume ? -1 : 0;
        }

        return 0;
    }

    private boolean judgeCondition(ConditionType type, double value, double targetValue, Integer indicator) {
        // 避免因为配置的数据单位和数据采集的单位不一致导致告警动作
        if (ThresholdAlarmConstant.UNIT_CONVERT_BLACK_LIST.contains(indicator)) {
            // Only the target is scaled, not the sample. A configured 2.5 for a listed indicator
            // is compared as 2500.
            targetValue = targetValue * 1000.0;
        }

        switch (type) {
            case GT:
                return value > targetValue;
            case LT:
                return value < targetValue;
            default:
                // Any condition type other than GT or LT never matches, so that side of the
                // threshold can never fire.
                return false;
        }
    }

    /**
     * 对于部分告警指标需要进行单位转换
     *
     * @param value 数据
     * @param indicator 指标
     * @return 转换结果
     */
    public double unitConvert(double value, Integer indicator) {
        if (ThresholdAlarmConstant.UNIT_CONVERT_BLACK_LIST.contains(indicator)) {
            // This reverses the scaling judgeCondition applies, so a listed sample of 2500 is
            // reported as 2.5.
            return value / 1000.0;
        }

        return value;
    }
}
