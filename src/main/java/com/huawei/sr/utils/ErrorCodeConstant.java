/*
 * Holds the numeric error codes the service reports, plus OPERATION_SUCCESS as 0. USER_OFFLINE is
 * the only negative code, and some codes need more than 32 bits, which is why they are long. Only
 * the success code is an int.
 */
package com.huawei.sr.utils;

/**
 * 功能描述: 错误码常量
 */
public class ErrorCodeConstant {
    /**
     * PMS配置LUN，调用DJ创建LUN失败，调用驱动异常。
     */
    public static final long PMS_LUN_CREATE_ERROR = 1L;

    /**
     * 请求参数设置错误。
     */
    public static final long REQUEST_PARAMETER_ERROR = 65540L;

    /**
     * 系统不支持用户指定时间运行TopN监控TopN监控报错
     */
    public static final long TOP_CUSTOM_TIME_NOT_SUPPROT = 1073754406L;

    /**
     * 自定义报表数量超过上限
     */
    public static final long AMOUNT_LIMIT = 1073952265L;

    /**
     * 用户角色或认证权限受限。
     */
    public static final long PERMISSION_DENNY = 1077949058L;

    /**
     * 用户校验失败或已被登出。
     */
    public static final long USER_OFFLINE = -401;

    // 删除不存在的报表任务
    public static final long DELETE_NOT_EXIST_REPORT_TASK = 10L;

    // 报表下次执行时间无效
    public static final long REPORT_TASK_NEXT_RUNTIME_INVALID = 11L;

    /**
     * Follows the two report-task codes at 10 and 11 in the same small-number range.
     */
    public static final long ITEM_REPEAT_ERROR = 12L;

    // sftp文件传输错误码
    public static final long SFTP_TRANSFER_FAIL = 4294967302L;

    // 资源不存在
    public static final long OBJECT_NOT_EXIST = 50333952L;

    /**
     *系统内部错误
     */
    public static final long RETURN_SYSTEM_INNER_ERROR = 1073952264L;

    /**
     * 工具指令或返回结果格式不正确的
     */
    public static final long TOOLKIT_SERVICE_ERROR = 1073754407L;

    /**
     * 目标控制器或备份器或设备忙
     */
    public static final long SYSTEM_BUSY = 1073951242L;

    /**
     * 操作成功
     */
    public static final int OPERATION_SUCCESS = 0;

    /**
     * Private, so the class can't be instantiated and only holds constants.
     */
    private ErrorCodeConstant() {
    }
}
