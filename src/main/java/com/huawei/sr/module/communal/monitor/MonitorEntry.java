/*
 * Registers the "monitor" module so that, once initialised, PMSMonitor.monitorProcess runs
 * repeatedly on the shared SR-SchedulePool scheduler. Destroying the module cancels that schedule.
 */
package com.huawei.sr.module.communal.monitor;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.sr.module.monitor.PMSMonitor;

import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Module("monitor")
public class MonitorEntry implements ModuleEntry {

	@Autowired
	@Qualifier("SR-SchedulePool")
	private ThreadPoolTaskScheduler pool;

	private ScheduledFuture<?> future1;

	@Autowired
	private PMSMonitor pmsMonitor;


	@Override
	public void moduleInit() {
		// Fixed-rate period of 10000 ms, so a monitoring pass starts every 10 seconds.
		future1 = pool.scheduleAtFixedRate(()->pmsMonitor.monitorProcess(), 10000);
	}

	@Override
	public void moduleDestroy() {
		// cancel(true) interrupts a pass that is in progress; future1 is only set by moduleInit,
		// so that call must come first.
		future1.cancel(true);
	}

}
