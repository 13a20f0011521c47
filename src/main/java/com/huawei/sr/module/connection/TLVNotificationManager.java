/*
 * Keeps one TCP connection to a TLV notification service on a local port, reads notifications from
 * it, and turns bursts of LUN group and host group change events into delayed group updates. At
 * startup it builds the socket and sends a start-notify command, then schedules a 60-second
 * liveness check and a 5-second flush, and starts a single-thread reader loop. The reader decodes
 * framed packages and records the last change time per group id in two concurrent maps. The flush
 * task calls the group handler for ids that have been quiet for over 5 seconds. The volatile
 * socket is shared by all three tasks; on a failed heartbeat the checker rebuilds it and restarts
 * the reader.
 */
package com.huawei.sr.module.connection;

import com.huawei.framework.context.ModuleName;
import com.huawei.framework.utils.AppContext;
import com.huawei.framework.utils.HotSwapUtils;
import com.huawei.sr.listener.ApplicationStatus;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.concentration.resource.HostGroupHandler;
import com.huawei.sr.module.concentration.resource.LunGroupHandler;
import com.huawei.sr.module.concentration.resource.ResourceGroupHandler;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.tlv.TLVUtils;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;
import com.huawei.thirdpart.ism.tlv.bean.Param;
import com.huawei.thirdpart.ism.tlv.bean.Record;
import com.huawei.thirdpart.ism.tlv.lang.UnsignedInt32;
import com.huawei.thirdpart.ism.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * tlv通知处理类
 */
@Component
public class TLVNotificationManager
{
    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(TLVNotificationManager.class);

    /**
     * socket
     */
    private volatile Socket socket;

    /**
     * 线程池
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * 修改的id及其变化时间
     */
    private Map<String,Long> hostGroupChangeTimeMap = new ConcurrentHashMap<String,Long>();
    /**
     * Holds the same kind of data as the host group map, for LUN groups. Values are milliseconds
     * derived from System.nanoTime, so they only make sense as differences. The reader thread
     * writes them and the flush task removes them.
     */
    private Map<String,Long> lunGroupChangeTimeMap = new ConcurrentHashMap<String,Long>();

    /**
     * 消息头长度
     */
    private static final int MSG_HEAD_LENGTH = 28;
    /**
     * 状态长度
     */
    private static final int MSG_STATE_LENGTH = 4;
    /**
     * 连接超时时间
     */
    private static final int CONN_TM = 30000;

    /**
     * notificationFuture
     */
    private Future<?> notificationFuture;

    /**
     * 序号
     */
    private AtomicInteger serial = new AtomicInteger();

    /**
     * 定时任务线程池
     */
    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    /**
     * 创建连接
     *
     * @return
     */
    private Socket buildNotificationSocket()
    {
        // Returns null on any IOException, so checkSocketAlive retries on its next tick instead of
        // failing startup.
        Socket skt = null;
        try
        {
            skt = new Socket("127.0.0.1", Integer.parseInt("8081"));
            // With a 30-second read timeout, a silent connection makes the blocked read in the
            // reader loop throw. The loop catches that and keeps reading.
            skt.setSoTimeout(CONN_TM);
            skt.setKeepAlive(true);
            // The start command's reply is read here, before the reader task touches the socket,
            // so the reader never sees it.
            sendStartNofifyCommand(skt, "SESSION_KEY_PLACEHOLDER");
        }
        catch (IOException e)
        {
            logger.error("create socket error {}", e.getMessage());
            // skt is still null if the constructor itself failed; closeSocket tolerates that.
            closeSocket(skt);
            skt = null;
        }
        return skt;
    }

    /**
     * 初试化任务
     */
    @PostConstruct
    public void initTask()
    {
        // connection chencking task
        socket = buildNotificationSocket();
        // The first run is immediate, then every 60 seconds; it sends heartbeats and reconnects.
        pool.scheduleAtFixedRate(this::checkSocketAlive, 60000L);

        // Running every 5 seconds against a 5000 ms quiet threshold means a group is updated
        // roughly 5 to 10 seconds after its last notification.
        pool.scheduleAtFixedRate(this::processChangedRes, 5000L);

        // notification task

        notificationFuture = executorService.submit(this::notificationManager);
    }

    /**
     * 释放线程池及连接
     */
    @PreDestroy
    public void destroyTask()
    {
        // Interrupts the reader thread, and isShutdown then stops checkSocketAlive from
        // reconnecting. Closing the socket makes a blocked read throw so the interrupted loop can
        // exit.
        executorService.shutdownNow();
        closeSocket(socket);
    }

    /**
     * 关闭连接
     *
     * @param skt
     */
    private void closeSocket(Socket skt)
    {
        if (null != skt)
        {
            try
            {
                skt.close();
            }
            catch (IOException e)
            {
                logger.error("close socket error {}", e.getMessage());
            }
        }
    }

    /**
     * 检查连接是否可用
     */
    private void checkSocketAlive()
    {
        if (executorService.isShutdown())
        {
            return;
        }
        if (null != socket)
        {
            try
            {
                // Only writes. Any reply arrives through the reader loop.
                sendHeatbeatRequest(socket, "HEARTBEAT_KEY_PLACEHOLDER");
            }
            catch (IOException e)
            {
                logger.error("the notification socket is abnormal {}", e.getMessage());
                closeSocket(socket);
                // The new socket is built first, then the old reader is cancelled with interrupt.
                // The pool has one thread, so the resubmitted reader runs only after the old one
                // exits.
                socket = buildNotificationSocket();
                notificationFuture.cancel(true);
                notificationFuture = executorService.submit(this::notificationManager);
            }
        }
        else
        {
            // The reader keeps polling the volatile field once a second while it is null, so it
            // picks up this socket without a restart.
            socket = buildNotificationSocket();
        }

    }

    /**
     * 处理以变化的资源
     */
    private void processChangedRes()
    {
        // Uses the same nanoTime clock as processComponentChanged, so the differences are elapsed
        // milliseconds unaffected by wall-clock changes.
        long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        // Until these conditions hold, entries stay in the maps and are flushed on a later run.
        if (!ApplicationStatus.isApplicationReady() || !SystemStatus.getDatabaseLaunchedStatus()
            || !HotSwapUtils.isModuleLoaded(ModuleName.CONCENTRATION.getValue()))
        {
            return;
        }

        // monitor for host group
        LunGroupHandler lunGroupHandler = AppContext.getBean(LunGroupHandler.class);
        HostGroupHandler hostGroupHandler = AppContext.getBean(HostGroupHandler.class);

        this.updateResGroupRelation(currentTime, hostGroupChangeTimeMap, hostGroupHandler);
        this.updateResGroupRelation(currentTime, lunGroupChangeTimeMap, lunGroupHandler);
    }

    /**
     * 更新资源组关系
     *
     * @param currentTime
     * @param resChangedTimeMap
     * @param resourceGroupHandler
     */
    private void updateResGroupRelation(long currentTime, Map<String,Long> resChangedTimeMap,
        ResourceGroupHandler resourceGroupHandler)
    {
        // A missing handler leaves the entries in place for the next run.
        if (null == resourceGroupHandler)
        {
            return;
        }

        // The ConcurrentHashMap iterator tolerates puts from the reader thread while entries are
        // removed through it.
        Iterator<Map.Entry<String,Long>> resGroupChangeTimeMapIter = resChangedTimeMap.entrySet().iterator();

        while (resGroupChangeTimeMapIter.hasNext())
        {
            Map.Entry<String,Long> entry = resGroupChangeTimeMapIter.next();

            String resId = entry.getKey();
            Long time = entry.getValue();

            // 判断是否定时器超时，如果5秒钟没有再接收到通知，则认为不再变化，更新资源组
            if (currentTime - time > 5000L)
            {
                // For example, an entry stamped at 1000 is flushed at 6001 (5001 > 5000) but not
                // at 6000. Removing before updating means a notification arriving during the
                // update re-adds the id for a later pass.
                resGroupChangeTimeMapIter.remove();
                resourceGroupHandler.updateResGroup(resId);
            }
        }
    }

    /**
     * 管理处理
     */
    public void notificationManager()
    {

        // Reads one package per pass and blocks on the socket. It sleeps a second after a handled
        // notification, or while there is no socket.
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                if (null != socket)
                {
                    DataPackage receivedData = null;
                    receivedData = readDataPackage(socket);

                    // 非通知消息不处理，直接继续读取
                    if (0 == (receivedData.getHead().getSerial() & 0x8000))
                    {
                        // continue skips the sleep, so replies such as heartbeat answers are
                        // drained at once.
                        continue;
                    }
                    notificationOccured(receivedData);
                }

                Thread.sleep(1000L);
            }
            catch (Exception e)
            {
                // Only an interrupt during the sleep ends the task. Timeouts, closed sockets and
                // decode errors are swallowed and the loop retries. An interrupt set during a read
                // ends the loop through its condition.
                if (e instanceof InterruptedException)
                {
                    return;
                }
                // 出错后继续检查连接
            }
            finally
            {
                logger.debug("check socket");
            }
        }
    }

    /**
     * 通知
     *
     * @param dataPackage
     */
    public void notificationOccured(DataPackage dataPackage)
    {
        List<Record> records = dataPackage.getRecordset();

        long opCode = 0;

        for (Record record : records)
        {
            opCode = record.getMsgCode();

            // Only records with this message code are treated as component changes; all others are
            // ignored.
            if (opCode == 55847747637L)
            {
                processComponentChanged(record);
            }
        }

    }

    /**
     * 处理资源变化
     *
     * @param record
     */
    private void processComponentChanged(Record record)
    {
        // Parameter 0 holds the object type and parameter 1 the id. Types other than LUN group and
        // host group are dropped. A repeated id overwrites its time, which pushes its flush back.
        Number typeValue = record.getParamIntValue(0);

        String idValue = record.getParamStrValue(1);

        long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        if (typeValue.intValue() == PerfStatObjectType.ObjectTypeEnum.LUN_GROUP.getValue())
        {
            lunGroupChangeTimeMap.put(idValue, currentTime);
        }
        else if (typeValue.intValue() == PerfStatObjectType.ObjectTypeEnum.HOSTGROUP.getValue())
        {
            hostGroupChangeTimeMap.put(idValue, currentTime);
        }
    }

    /**
     * 发送启动的命令
     *
     * @param socket
     * @param sessionKey
     * @throws IOException
     */
    private void sendStartNofifyCommand(Socket socket, String sessionKey)
        throws IOException
    {
        sendStartNofifyCommand(socket, sessionKey, true);
    }

    /**
     * 发送启动的命令
     *
     * @param socket
     * @param sessionKey
     * @param readReturnData
     * @throws IOException
     */
    private void sendStartNofifyCommand(Socket socket, String sessionKey, boolean readReturnData)
        throws IOException
    {
        // Sends a package with an empty parameter list. The reply is read and discarded when
        // readReturnData is true.
        DataPackage dp = TLVUtils.param2DP(55847747634L, sessionKey,
            TLVUtils.paramList(new Param[] {}));
        byte[] bytes = dp.toByteArray();
        if (null != socket && null != bytes)
        {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            if (readReturnData)
            {
                readDataPackage(socket);
            }
        }
    }

    /**
     * 发送心跳请求
     *
     * @param socket
     * @param sessionKey
     * @throws IOException
     */
    private void sendHeatbeatRequest(Socket socket, String sessionKey)
        throws IOException
    {
        Param moTypeParam = new Param(TlvMoMsg.TYPE.getParamIndex(), TlvMoMsg.TYPE.getParamType(),
            new UnsignedInt32(PerfStatObjectType.ObjectTypeEnum.SYSTEM.getValue()));
        List<Param> tlvParams = new ArrayList<Param>();
        tlvParams.add(moTypeParam);
        Param moidParam = new Param(TlvMoMsg.ID.getParamIndex(), TlvMoMsg.ID.getParamType(), "0");
        tlvParams.add(moidParam);

        DataPackage dp = TLVUtils.param2DP(55834574848L, sessionKey, tlvParams);

        // 处理序号
        short msgSn = (short)(serial.incrementAndGet() & (~0x8000));
        dp.getHead().setSerial(msgSn);

        byte[] bytes = dp.toByteArray();
        if (null != socket && null != bytes)
        {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        }
    }

    /**
     * 读数据缓存区
     *
     * @param socket
     * @return
     * @throws IOException
     */
    private DataPackage readDataPackage(Socket socket)
        throws IOException
    {
        // Returns null when there is no socket.
        if (null == socket)
        {
            return null;
        }

        InputStream inputStream = socket.getInputStream();

        byte[] receiveMessageHead = new byte[MSG_HEAD_LENGTH];

        // 读包头
        fillBuffer(receiveMessageHead, inputStream);

        byte[] tmp4Byte = new byte[MSG_STATE_LENGTH];
        System.arraycopy(receiveMessageHead, 8, tmp4Byte, 0, 4);

        // The body length comes from header bytes 24 to 27.
        System.arraycopy(receiveMessageHead, 24, tmp4Byte, 0, 4);

        int messagesBodyLength = ByteUtil.bytes2int(tmp4Byte);

        // Rejects negative lengths and lengths whose sum with the 28-byte header would overflow an
        // int.
        if (messagesBodyLength < 0 || messagesBodyLength > Integer.MAX_VALUE - MSG_HEAD_LENGTH)
        {
            throw new IOException("invalid message body length " + messagesBodyLength);
        }

        // Caps the initial capacity at 28 + 8192, so a large declared length does not preallocate;
        // the stream grows as the body arrives.
        ByteArrayOutputStream messageStream =
            new ByteArrayOutputStream(MSG_HEAD_LENGTH + Math.min(messagesBodyLength, 8192));
        messageStream.write(receiveMessageHead, 0, MSG_HEAD_LENGTH);

        // 读body包
        readBody(messageStream, messagesBodyLength, inputStream);

        byte[] message = messageStream.toByteArray();

        // Decodes the whole frame, header plus body.
        DataPackage receivedData = TLVUtils.decode(message);

        return receivedData;
    }

    /**
     * 读取body包
     *
     * @param target
     * @param length
     * @param inputStream
     * @throws IOException
     */
    private void readBody(ByteArrayOutputStream target, int length, InputStream inputStream)
        throws IOException
    {
        // A zero length gives an empty chunk and skips the loop, so only the header is decoded.
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;

        while (remaining > 0)
        {
            // A read may return fewer bytes than asked. A 10000-byte body, for example, takes at
            // least two reads: up to 8192 bytes, then the remaining 1808.
            int onceReadBytes = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));

            if (onceReadBytes == -1)
            {
                throw new IOException("socket closed");
            }

            target.write(chunk, 0, onceReadBytes);
            remaining -= onceReadBytes;
        }
    }

    /**
     * 填充缓冲区
     *
     * @param dataBuffer
     * @param inputStream
     * @throws IOException
     */
    private void fillBuffer(byte[] dataBuffer, InputStream inputStream)
        throws IOException
    {
        // Loops until all 28 header bytes arrive, since one read may return fewer. End of stream
        // raises IOException, and a read timeout propagates to the caller.
        int totalReadBytes = 0;

        int onceReadBytes = 0;

        while (totalReadBytes < dataBuffer.length)
        {
            onceReadBytes = inputStream.read(dataBuffer, totalReadBytes, dataBuffer.length - totalReadBytes);

            if (onceReadBytes > -1)
            {
                totalReadBytes += onceReadBytes;
            }

            if (onceReadBytes == -1)
            {
                throw new IOException("socket closed");
            }
        }
    }
}
