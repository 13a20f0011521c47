package com.huawei.sr.module.export.service;

import com.huawei.sr.module.export.beans.EmailResult;
import com.huawei.sr.module.export.exportdata.exporter.CombinedTaskRunningResult;

import java.util.List;

/**
 * 邮件任务服务
 *
 */
public interface IEmailTaskService {

    /**
     * 功能描述 发送邮件文件
     *
     * @param emails 邮件地址列表
     * @param title 邮件标题
     * @param content 邮件内容
     * @param attachFile 邮件附件绝对路径
     * @return int 0 发送成功，其他为失败码
     */
    int sendEmail(List<String> emails, String title, String content, String attachFile);

    /**
     * 功能描述 内存报文队列是否达到上限
     *
     * @return boolean true 达到上限 false 未达到上限
     */
    boolean isReachLimit();

    /**
     * 功能描述 阻塞方式获取报文信息
     *
     * @return CombinedTaskRunningResult 邮件内部包含的信息
     * @throws InterruptedException 阻塞过程被打断抛出
     */
    CombinedTaskRunningResult getEmailMessage() throws InterruptedException;

    /**
     * 功能描述 输出报表文件生成后向邮件发送列表添加新文件的邮件信息
     *
     * @param info 报表文件运行信息
     */
    void appendToEmailSendingQueue(CombinedTaskRunningResult info);

    /**
     * 功能描述 解析邮件报文并发送邮件
     *
     * @param info CombinedTaskRunningResult 报文
     * @return EmailResult 发送返回码及导出文件的绝对路径
     */
    EmailResult resolveEmailMessage(CombinedTaskRunningResult info);

    /**
     * 功能描述 循环获取邮件报文并发送
     */
    void startEmailResolvingTask();

    /**
     * 功能描述 关闭邮件发送线程池
     */
    void stopEmailResolvingTask();

    /**
     * 功能描述 在程序启动时，检查数据库中是否还存在以 EMAIL_TASK_ 为前缀的记录信息
     * 若存在，再从这些记录信息中获取文件名的信息
     */
    void loadEmailTaskInfoFromDB();
}
