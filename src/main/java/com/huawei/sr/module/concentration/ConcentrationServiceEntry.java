/*
 * Starts the concentration module's two recurring jobs on the shared SR-SchedulePool scheduler and
 * cancels them on shutdown. One job refreshes object relations, passing a single connection
 * through each resource handler in turn and then asking the write DAO to update stored resource
 * info; the other recalculates LUN top data hourly. The scheduler's futures are kept in a list so
 * moduleDestroy can cancel them, and the refresh and moduleDestroy share the instance monitor.
 */
package com.huawei.sr.module.concentration;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.module.communal.query.task.LunTopCaculatePeriod;
import com.huawei.sr.module.concentration.resource.EFcLinkHandler;
import com.huawei.sr.module.concentration.resource.EIscsiLinkHandler;
import com.huawei.sr.module.concentration.resource.FCLinkHandler;
import com.huawei.sr.module.concentration.resource.HostGroupHandler;
import com.huawei.sr.module.concentration.resource.IPLinkHandler;
import com.huawei.sr.module.concentration.resource.LunGroupHandler;
import com.huawei.sr.module.concentration.resource.LunMigrationHandler;
import com.huawei.sr.module.concentration.resource.RemoteDeviceHandler;
import com.huawei.sr.module.concentration.resource.ReplicationHandler;
import com.huawei.sr.module.concentration.resource.ResourceGroupHandler;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.exception.IsmException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Module("concentration")
public class ConcentrationServiceEntry implements ModuleEntry {
    private static final Logger logger = LoggerFactory.getLogger(ConcentrationServiceEntry.class);

    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    @Autowired
    protected IWriteData writeDao;

    @Autowired
    private LunTopCaculatePeriod topPeriod;

    /**
     * Filled by moduleInit and read by moduleDestroy; holds the relation-refresh future and the
     * LUN top future.
     */
    private List<ScheduledFuture<?>> list;

    public ConcentrationServiceEntry() {
        list = new ArrayList<>();
    }

    @Override
    public void moduleInit() {
        // Period is 600,000 ms, ten minutes; this overload takes no start time, so the first
        // refresh runs at once.
        list.add(pool.scheduleAtFixedRate(this::refreshObjecRelation, 10 * 60 * 1000L));
        // 首次执行延后一分钟，之后每小时执行一次
        long startTimeMs = System.currentTimeMillis();
        // The start is an absolute Date taken from the clock now, and with fixed rate a slow run
        // delays the next one rather than overlapping it.
        list.add(pool.scheduleAtFixedRate(() -> {
            topPeriod.caculateLunTopData();
        }, new Date(startTimeMs + 1 * 60 * 1000L), 60 * 60 * 1000L));
    }

    private synchronized void refreshObjecRelation() {
        try {
            // One connection is shared by every handler below; if getting it throws IsmException,
            // nothing in this run is refreshed.
            BaseConnection connection = ResourceGroupHandler.getConnection();
            LunGroupHandler lunGroupHandler = AppContext.getBean(LunGroupHandler.class);
            HostGroupHandler hostGroupHandler = AppContext.getBean(HostGroupHandler.class);
            lunGroupHandler.getRelationData(connection);
            hostGroupHandler.getRelationData(connection);


            ReplicationHandler replicationHandler = AppContext.getBean(ReplicationHandler.class);
            replicationHandler.getResData(connection);

            FCLinkHandler fcLinkHandler = AppContext.getBean(FCLinkHandler.class);
            fcLinkHandler.getResData(connection);

            IPLinkHandler ipLinkHandler = AppContext.getBean(IPLinkHandler.class);
            ipLinkHandler.getResData(connection);

            RemoteDeviceHandler remoteDeviceHandler = AppContext.getBean(RemoteDeviceHandler.class);
            remoteDeviceHandler.getResData(connection);

            LunMigrationHandler lunMigrationHandler = AppContext.getBean(LunMigrationHandler.class);
            lunMigrationHandler.getResData(connection);

            EIscsiLinkHandler eIscsiLinkHandler = AppContext.getBean(EIscsiLinkHandler.class);
            eIscsiLinkHandler.getResData(connection);

            EFcLinkHandler eFcLinkHandler = AppContext.getBean(EFcLinkHandler.class);
            eFcLinkHandler.getResData(connection);

            // Reached only when every handler returned normally; an IsmException from any of them
            // skips the remaining handlers and this update until the next ten-minute run.
            writeDao.updataRestResInfo();
        } catch (IsmException e) {
            logger.error("error id {}", e.getErrorId());
        }
    }

    @Override
    public synchronized void moduleDestroy() {
        // Synchronized with the relation refresh: a refresh in progress ends before the database
        // closes. The futures stay in the list after cancelling.
        list.forEach(future -> {
            // Passing true interrupts a running LUN top calculation, which does not take this
            // monitor; a refresh cannot be mid-run here since it needs the lock this method holds.
            future.cancel(true);
        });
    }
}
