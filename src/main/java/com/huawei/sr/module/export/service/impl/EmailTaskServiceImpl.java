/*
 * Queues report-email jobs, stores each one in the task table so it survives a restart, and sends
 * them one at a time. appendToEmailSendingQueue writes the job under an EMAIL_TASK_ key and puts
 * it on emailQueue. startEmailResolvingTask takes jobs off the queue, runs resolveEmailMessage on
 * the single-thread pool and hands the future to the private sendEmail, which waits, resends
 * according to the code and then deletes the stored record. resolveEmailMessage copies the report
 * into the shared export folder and calls the public sendEmail, which returns the code from the
 * mail response. loadEmailTaskInfoFromDB refills the queue from the stored records.
 */
package com.huawei.sr.module.export.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.export.beans.EmailResult;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.exportdata.exporter.CombinedTaskRunningResult;
import com.huawei.sr.module.export.service.IEmailTaskService;
import com.huawei.sr.module.export.utils.FileUtil;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.thirdpart.ism.util.parser.ControllerInfoParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.CollectionUtils;

/**
 * 邮件任务服务实现
 *
 */
@Module("report")
public class EmailTaskServiceImpl implements IEmailTaskService {
    private static final Logger logger = LoggerFactory.getLogger(EmailTaskServiceImpl.class);

    // 邮件封面标题
    private static final String EMAIL_TITLE_PREFIX = "[Performance Task Report] -- ";

    // 邮件最长发送时长，如果某一封邮件的发送时长超过 EMAIL_SENDING_TIMEOUT 的时长
    // 则判定邮件数据是非法的，此时不再重发，防止对其他带发送的邮件造成影响
    private static final int EMAIL_SENDING_TIMEOUT = 15;

    // 邮件队列最大长度
    private static final int EMAIL_TASK_QUEUE_LIMIT = 200;

    // 导出文件的共享文件夹(存储发邮件的邮件附件)
    private final String alarmEmailShareDir = "/OSM/data/omm/pms/export/";

    // Email 任务存储类型
    private final String emailTaskPrefix = "EMAIL_TASK_";

    // 发邮件时 发送的附件 文件前缀
    private final String prefixEmailName = "report_";

    // Email 内容
    private final String emailContent = "Please accept the performance report email data. For details, see the " +
            "attachment.";

    /**
     * Stays 0 until the first job whose send returns code 1 has gone through the long retry loop
     * in sendEmail(Future). It is then set to 1, so later code-1 failures get only one resend.
     */
    private int firstAppStart = 0;

    /**
     * Holds the job currently being handled. The consumer loop sets it before submitting, so the
     * retry paths in sendEmail(Future) resend that same job.
     */
    private CombinedTaskRunningResult ctResult;

    /**
     * One worker with a bounded queue of 300 and AbortPolicy, so a submit beyond that is rejected
     * with an exception. The consumer waits on each future, so sends run strictly one after
     * another.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(300),
            new ThreadPoolExecutor.AbortPolicy());

    @Autowired
    private IQueryData queryData;

    @Autowired
    private IWriteData writeData;

    // 邮件 Email 队列，队列内容在数据库中持久化备份
    private final BlockingQueue<CombinedTaskRunningResult> emailQueue = new LinkedBlockingQueue<>(300);

    /**
     * Reads the local controller node id from the parsed controller info and passes it with the
     * mail data to ReportTaskUtil. The code inside the response's error object is returned; for
     * example, an error object holding code 0 yields 0.
     */
    @Override
    public int sendEmail(List<String> emails, String title, String content, String attachFile) {
        ControllerInfoParser controllerInfoParser = new ControllerInfoParser();
        controllerInfoParser.parseJson();
        String localControllerId = controllerInfoParser.getLocalNodeId();
        String response = ReportTaskUtil.sendEmail(emails, title, content, Integer.parseInt(localControllerId), attachFile);
        JSONObject responseJson = JSON.parseObject(response);
        JSONObject errorObj = JSON.parseObject(responseJson.getString("error"));
        return Integer.parseInt(String.valueOf(errorObj.get("code")));
    }

    @Override
    public boolean isReachLimit() {
        return emailQueue.size() >= EMAIL_TASK_QUEUE_LIMIT;
    }

    @Override
    public CombinedTaskRunningResult getEmailMessage() throws InterruptedException {
        // Blocks until a job is available, so the consumer loop needs no polling.
        return emailQueue.take();
    }

    /**
     * 功能描述 将一条邮件信息放置在队列末尾
     *
     * @param info 邮件信息
     */
    private void offerEmailMessage(CombinedTaskRunningResult info) {
        // offer does not block; if the 300-entry queue is full it returns false and the job is not
        // queued.
        emailQueue.offer(info);
    }

    /**
     * 功能描述 删除共享文件夹中上次未发送的邮件文件
     */
    private void deleteEmailFile() {
        // Only files whose names start with report_ are removed, so other files in the shared
        // folder are left in place.
        File shareFoder = new File(alarmEmailShareDir);
        if (!shareFoder.exists()) {
            return;
        }
        File[] files = shareFoder.listFiles();
        if(files != null) {
            for (File fi : files) {
                if (fi.exists() && fi.getName().startsWith(prefixEmailName)) {
                    if (fi.delete()) {
                        logger.warn("pms delete last time not send email file");
                    }
                }
            }
        }
    }

    @Override
    public void appendToEmailSendingQueue(CombinedTaskRunningResult info) {
        // A null task cannot be sent and is skipped by this check.
        if (info.getTask() == null || !info.getTask().isEmailEnable()) {
            logger.warn("ReportTask {} emailEnable is false, skip sending",
                    info.getTask() == null ? null : info.getTask().getName());
            return;
        }
        // The check uses the 200-job limit, which is below the queue's capacity of 300.
        if (isReachLimit()) {
            logger.warn("Queue size reach the limit, email message abandoned, task name is: {}", info.getTask().getName());
            return;
        }

        // Jobs without recipients are dropped here, before anything is stored.
        if (CollectionUtils.isEmpty(info.getTask().getEmail())) {
            logger.warn("Email info is empty, skip sending");
            return;
        }

        ColumnFamilyHandle taskCF = queryData.getTaskTable();
        // There is one record per result file; for example, result file /x/r.csv is stored under
        // EMAIL_TASK_/x/r.csv. sendEmail(Future) deletes that same key once the job is finished.
        String key = emailTaskPrefix + info.getResultFile();
        writeData.writeData(taskCF, key.getBytes(StandardCharsets.UTF_8), JSON.toJSONString(info).getBytes(StandardCharsets.UTF_8));
        // The job is stored before it is queued, so a job still waiting, or one that timed out, is
        // found again by loadEmailTaskInfoFromDB.
        offerEmailMessage(info);
    }

    @Override
    public EmailResult resolveEmailMessage(CombinedTaskRunningResult info) {
        logger.info("Email queue size is {}, result file is {}", emailQueue.size(), info.getResultFile());
        EmailResult result = new EmailResult();
        result.setResultFile(info.getResultFile());
        // 准备发送的文件, 如果上次还有未发的文件, 此处全部删除
        deleteEmailFile();
        // A missing source file yields code 0, so the caller treats the job as done and removes
        // its record without resending.
        File file = new File(info.getResultFile());
        if (!file.exists()) {
            logger.warn("File [{}] has been deleted, skip email sending", file.getName());
            result.setCode(0);
            return result;
        }
        // 复制文件至共享文件夹后, 单独对其进行发邮件操作
        File copyFile = new File(alarmEmailShareDir + File.separator + prefixEmailName + file.getName());
        // The copy in the shared folder gets the report_ prefix and has its owner changed before
        // sending. It is deleted on both success and IOException.
        try {
            FileUtil.copyFile(file, copyFile);
            FileUtil.chownEmailFile(alarmEmailShareDir + File.separator + prefixEmailName + file.getName());
            ReportTask task = info.getTask();
            Integer code = sendEmail(task.getEmail(), EMAIL_TITLE_PREFIX + task.getName(), emailContent, copyFile.getCanonicalPath());
            result.setCode(code);
            FileUtils.deleteQuietly(copyFile);
            return result;
        } catch (IOException e) {
            logger.error(MonitorToolUtils.getErrorStackInfoString(e));
            result.setCode(1);
            FileUtils.deleteQuietly(copyFile);
            return result;
        }

    }

    @Override
    @Async
    public void startEmailResolvingTask() {
        // Loops forever on the thread that @Async provides, so it does not block its caller. Each
        // turn handles one job to completion before taking the next.
        while (true) {
            Future<EmailResult> future = null;
            try {
                CombinedTaskRunningResult info = getEmailMessage();
                ctResult = info;
                future = pool.submit(() -> resolveEmailMessage(info));
                sendEmail(future);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                // On interrupt, execution failure or the 15-minute timeout, the running send is
                // cancelled and the loop moves on. The stored record is not deleted on this path,
                // so loadEmailTaskInfoFromDB can queue the job again.
                Objects.requireNonNull(future).cancel(true);
                logger.error("Error caught: {}", MonitorToolUtils.getErrorStackInfoString(ex));
            }
        }
    }

    private void sendEmail(Future<EmailResult> future) throws InterruptedException, ExecutionException, TimeoutException {
        // Waits at most EMAIL_SENDING_TIMEOUT minutes; a TimeoutException propagates to the
        // consumer loop.
        EmailResult result = future.get(EMAIL_SENDING_TIMEOUT, TimeUnit.MINUTES);
        // On the first code-1 failure since start, the job is resent every 30 s until the code is
        // not 1 or 15 resends have run, about 7.5 minutes of sleeping. The record is then dropped
        // whatever the outcome.
        if (firstAppStart == 0 && result.getCode() == 1) {
            int reTry = 15;
            do {
                // 首次发送失败, 则每30s重试一次, 最多重试15次
                Thread.sleep(30 * 1000);
                future = pool.submit(() -> resolveEmailMessage(ctResult));
                result = future.get(EMAIL_SENDING_TIMEOUT, TimeUnit.MINUTES);
                reTry--;
            } while (result.getCode() == 1 && reTry > 0);
            logger.warn("First Send Email file, code {}, file {}", result.getCode(), result.getResultFile());
            writeData.deleteData(queryData.getTaskTable(), (emailTaskPrefix + result.getResultFile()).getBytes(StandardCharsets.UTF_8));
            firstAppStart = 1;
        } else if (result.getCode() == 1 || result.getCode() == 3 || result.getCode() == 4) {
            // 发送失败的邮件等待30s后重发一次
            Thread.sleep(30 * 1000);
            // Code 1 after the first-start loop, and codes 3 and 4, get exactly one resend after
            // 30 s. The record is deleted whatever the second result is.
            future = pool.submit(() -> resolveEmailMessage(ctResult));
            result = future.get(EMAIL_SENDING_TIMEOUT, TimeUnit.MINUTES);
            logger.warn("Resend Email file, code {}, file {}", result.getCode(), result.getResultFile());
            writeData.deleteData(queryData.getTaskTable(), (emailTaskPrefix + result.getResultFile()).getBytes(StandardCharsets.UTF_8));
        } else if (result.getCode() != 0) {
            // 其他失败码只打印信息并删除记录, 等待30s后处理下一封邮件
            logger.warn("Send Email file, code {}, file {}", result.getCode(), result.getResultFile());
            // Other non-zero codes are not resent; the record is deleted and the loop pauses 30 s
            // before the next job.
            writeData.deleteData(queryData.getTaskTable(), (emailTaskPrefix + result.getResultFile()).getBytes(StandardCharsets.UTF_8));
            Thread.sleep(30 * 1000);
        } else {
            // Code 0 only removes the stored record; this includes a source file that was missing.
            writeData.deleteData(queryData.getTaskTable(), (emailTaskPrefix + result.getResultFile()).getBytes(StandardCharsets.UTF_8));
        }

    }

    @Override
    public void stopEmailResolvingTask() {
        // shutdownNow interrupts the running send and discards sends still waiting in the pool.
        // emailQueue and the stored records are left as they are.
        pool.shutdownNow();
    }

    /**
     * 功能描述 在程序启动时，检查数据库中是否还存在以 EMAIL_TASK_ 为前缀的记录信息
     * 若存在，再从这些记录信息中获取文件名的信息
     */
    @Override
    public void loadEmailTaskInfoFromDB() {
        ColumnFamilyHandle taskCF = queryData.getTaskTable();
        Map<String, CombinedTaskRunningResult> infos = queryData.queryAllLinesByPrefix(taskCF, emailTaskPrefix, CombinedTaskRunningResult.class);

        // The queue is emptied first, so afterwards it holds only the stored jobs that offer
        // accepts.
        emailQueue.clear();
        infos.values().forEach(this::offerEmailMessage);
    }
}
