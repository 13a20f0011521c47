package com.huawei.sr.utils;

/**
 * 功能描述: 定义了告警表中的一些用到的常量
 *
 */
public class AlarmConstants {
    // 性能监控对象的typeId取值
    public static final long PERFORMANCE_OBJECT_TYPE = 822;

    //修改性能数据保留策略成功
    public static final long MODIFY_RETAIN_STRATEGY_SUCCESS = 35188721057793L;

    //修改性能数据保留策略失败
    public static final long MODIFY_RETAIN_STRATEGY_FAIL = 35188721057794L;

    // 创建导出任务成功
    public static final long CREATE_EXPORT_TASK_SUCCESS = 35248799809739L;

    // 创建导出任务失败
    public static final long CREATE_EXPORT_TASK_FAIL = 35248803348489L;

    //修改导出任务成功
    public static final long MODIFY_EXPORT_TASK_SUCCESS = 35248803348492L;

    //修改导出任务失败
    public static final long MODIFY_EXPORT_TASK_FAIL = 35248803348493L;

    //删除导出任务成功
    public static final long DELETE_EXPORT_TASK_SUCCESS = 35248803348490L;

    //删除导出任务失败
    public static final long DELETE_EXPORT_TASK_FAIL = 35248803348491L;

    //修改监控指标阈值成功
    public static final long MODIFY_THRESHOLD_SUCCESS = 35248803348494L;

    //修改监控指标阈值失败
    public static final long MODIFY_THRESHOLD_FAIL = 35248803348495L;

    // 删除导出任务文件成功
    public static final long DELETE_EXPORT_FILE_SUCCESS = 35248803348497L;

    // 删除导出任务文件失败
    public static final long DELETE_EXPORT_FILE_FAIL = 35248803348496L;

    //修改自定义统计图表成功
    public static final long MODIFY_CHART_SUCCESS = 35248803348512L;

    //修改自定义统计图表失败
    public static final long MODIFY_CHART_FAIL = 35248803348513L;

    //删除自定义统计图表成功
    public static final long DELETE_CHART_SUCCESS = 35248803348511L;

    //删除自定义统计图表失败
    public static final long DELETE_CHART_FAIL = 35248803348510L;

    //创建自定义统计图表成功
    public static final long CREATE_CHART_SUCCESS = 35248803348508L;

    //创建自定义统计图表失败
    public static final long CREATE_CHART_FAIL = 35248803348509L;

    // 下载导出数据成功
    public static final long DOWNLOAD_EXPORT_FILE_SUCCESS = 35248803348506L;

    // 下载导出数据失败
    public static final long DOWNLOAD_EXPORT_FILE_FAIL = 35248803348507L;

    // 手动执行导出任务成功
    public static final long EXECUTE_EXPORT_TASK_SUCCESS = 35248803348505L;

    // 手动执行导出任务失败
    public static final long EXECUTE_EXPORT_TASK_FAIL = 35248803348504L;

    // 事件上报
    public static final int ALM_ALARM_TYPE_EVENT = 0;

    // 故障上报
    public static final int ALM_ALARM_TYPE_FAULT = 1;

    //故障恢复上报
    public static final int ALM_ALARM_TYPE_RESUME = 2;

    //操作日志
    public static final int ALM_TYPE_OPERATION = 3;

    //带token的操作日志
    public static final int ALM_ALARM_TYPE_OPERTAION_WITH_TOKEN = 10;
}
