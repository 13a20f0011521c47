package com.huawei.sr.module.communal.space;

/**
 * 服务规划及安装时，提供 磁盘剩余容量计算整数结果。
 */
public class SpaceCalculate {
	/**
	 * Each object is sized as 20 metrics at 4 bytes per value.
	 */
	private static final int METRIC_PER_SIZE = 4;

	private static final int METRIC_NUM = 20;

	private static final int ORIGIN_DATA_PERIOD = 5;

	private static final int DATA_DURATION = 7;

	//300，900，3600，86400，单位为秒
	private static final int DAY_DATA_PERIOD = 300;

	private static final int WEEK_DATA_PERIOD = 900;

	private static final int MONTH_DATA_PERIOD = 3600;

	private static final int QUARTER_DATA_PERIOD = 86400;

	private static final long DAY_LENGTH = 86400L;

	private static final float GB_SIZE = 1024F * 1024F * 1024F;

	private static final int MONTH_DAY = 30;

	// kpi temp file size
	private static final int TEMP_FILE_SIZE = 20;

	/**
	 * Result is in GB. Each tier is rounded up on its own and 20 is added. For example, 1000
	 * objects with storeDuration 1 gives 10 + 1 + 1 + 1 + 1 + 20 = 34.
	 */
	public static int calculateSpace(int objectNum, int storeDuration) {
		double originSize = calculateOriginSize(objectNum);
		double daySize = calculateDaySize(objectNum);
		double weekSize = calculateWeekSize(objectNum, storeDuration);
		double monthSize = calculateMonthSize(objectNum, storeDuration);
		double quarterSize = calculateQuarterSize(objectNum, storeDuration);
		return (int) (originSize+daySize+weekSize+monthSize+quarterSize+TEMP_FILE_SIZE);
	}

	/**
	 * 原始数据存储大小
	 *
	 * @param objectNum objectNum
	 */
	private static double calculateOriginSize(int objectNum) {
		// num * 数据点个数 * 每个数据大小 * 保存时长 * 每天秒数 / 采集间隔
		long byteSize = (long) objectNum * METRIC_NUM * METRIC_PER_SIZE * DATA_DURATION * DAY_LENGTH
				/ ORIGIN_DATA_PERIOD;
		// Dividing by the float GB_SIZE keeps the fraction. Any nonzero tier then counts as at
		// least 1 GB, and zero objects gives 0.
		return Math.ceil(byteSize / GB_SIZE);
	}

	/**
	 * 日数据存储大小
	 *
	 * @param objectNum objectNum
	 */
	private static double calculateDaySize(int objectNum) {
		// num * 数据点个数 * 每个数据大小 * 保存时长 * 每天秒数 / 采集间隔
		long byteSize = (long) objectNum * METRIC_NUM * METRIC_PER_SIZE * DATA_DURATION * DAY_LENGTH / DAY_DATA_PERIOD;
		return Math.ceil(byteSize / GB_SIZE);
	}

	/**
	 * 周数据存储大小
	 *
	 * @param objectNum objectNum
	 */
	private static double calculateWeekSize(int objectNum, int storeDuration) {
		// num * 数据点个数 * 每个数据大小 * 保存时长 * 每天秒数 / 采集间隔
		long byteSize = (long) objectNum * storeDuration * METRIC_NUM * METRIC_PER_SIZE * MONTH_DAY * DAY_LENGTH
				/ WEEK_DATA_PERIOD;
		// The week, month and quarter tiers scale with storeDuration times 30 days, while the
		// origin and day tiers always use 7 days.
		return Math.ceil(byteSize / GB_SIZE);
	}

	/**
	 * 月数据存储大小
	 *
	 * @param objectNum objectNum
	 */
	private static double calculateMonthSize(int objectNum, int storeDuration) {
		// num * 数据点个数 * 每个数据大小 * 保存时长 * 每天秒数 / 采集间隔
		long byteSize = (long) objectNum * storeDuration * METRIC_NUM * METRIC_PER_SIZE * MONTH_DAY * DAY_LENGTH
				/ MONTH_DATA_PERIOD;
		return Math.ceil(byteSize / GB_SIZE);
	}

	/**
	 * quater数据存储大小
	 *
	 * @param objectNum objectNum
	 */
	private static double calculateQuarterSize(int objectNum, int storeDuration) {
		// num * 数据点个数 * 每个数据大小 * 保存时长 * 每天秒数 / 采集间隔
		long byteSize = (long) objectNum * storeDuration * METRIC_NUM * METRIC_PER_SIZE * MONTH_DAY * DAY_LENGTH
				/ QUARTER_DATA_PERIOD;
		return Math.ceil(byteSize / GB_SIZE);
	}
}
