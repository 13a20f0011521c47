package com.huawei.sr.module.communal.query.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.exception.ReadInfoFromDBException;
import com.huawei.sr.module.database.bean.ResInfo;
import com.huawei.sr.module.database.bean.TimeRange;
import com.huawei.sr.module.database.io.inf.data.IQueryData;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Function description: top N task history data cache
 *
 */
@Component
public class TopNCacheBuffer {
    private static final Logger logger = LoggerFactory.getLogger(TopNCacheBuffer.class);

    public TopNCacheBuffer() {
        super();
    }

    /**
     * it is this queryDeviceList exist cache.
     *
     * @param timeType
     *            W1 or D1
     * @param resType
     *            resource type
     * @param time
     *            query time
     * @param needAddTime
     *            need add time
     * @param needDelTime
     *            need del time
     * @return boolean true if query device list is exit cache
     */
    public boolean isExistInfo(String timeType, String resType, TimeRange time, TimeRange needAddTime,
            TimeRange needDelTime) {
        // Obtains the database operation handle.
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        // query is exist cache key
        String queryIsExistKey = "S_" + resType + "_" + timeType;

        // Any failure to read or parse the range is treated as a cache miss. This includes a null
        // byte array, which makes the String constructor throw. The out-parameters are then left
        // untouched.
        try {
            // take out the cached time period of this resource type
            byte[] bytes = iQueryData.queryDataByKey(iQueryData.getTaskTable(), queryIsExistKey.getBytes(StandardCharsets.UTF_8));
            String cacheString = new String(bytes, StandardCharsets.UTF_8);
            TimeRange timeRange = JSON.parseObject(cacheString, new TypeReference<TimeRange>()
            {
            }, new Feature[0]);

            // no cached time period
            if (timeRange == null) {
                throw new ReadInfoFromDBException();
            }

            // check whether the start of the queried period lies within the cached period
            if (timeRange.getStartTime() > time.getStartTime() || timeRange.getEndTime() < time.getStartTime()) {
                return false;
            }
            else {
                logger.debug("this ResType exist cache.");
                // there is a cache, and record the time period stored in
                // the cache
                needDelTime.setStartTime(timeRange.getStartTime());
                needDelTime.setEndTime(time.getStartTime());
                needAddTime.setStartTime(timeRange.getEndTime());
                return true;
            }
        }
        catch (ReadInfoFromDBException e) {
            // No cache can be obtained
            logger.debug("this ResType not exist cache");
            return false;
        }
        catch (Exception e) {
            logger.debug("this ResType not exist cache");
            return false;
        }
    }

    /*
     * aggregate the data from the cache into the WriteBatch
     */
    public void saveDataToBatch(WriteBatch writeBatch, IQueryData iQueryData, String objectType, String timeType,
            String resId, Map<String, ResInfo> resInfoMap, TimeRange time, int recordIndex) {
        // cache key of the resource details
        String querykey = "S_" + objectType + "_" + timeType + "_" + resId;
        // query is exist cache key
        String queryIsExistKey = "S_" + objectType + "_" + timeType;
        try {
            // cache device details
            String cacheTopNString = JSON.toJSONString(resInfoMap);
            writeBatch.put(iQueryData.getTaskTable(), querykey.getBytes(StandardCharsets.UTF_8),
                    cacheTopNString.getBytes(StandardCharsets.UTF_8));
            // Only the record with index 0 writes the shared range marker, so one batch stores a
            // single period for all of its resources.
            if (recordIndex == 0) {
                String cacheTopNStringIsExist = JSON.toJSONString(time);
                writeBatch.put(iQueryData.getTaskTable(), queryIsExistKey.getBytes(StandardCharsets.UTF_8),
                        cacheTopNStringIsExist.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (Exception e) {
            logger.warn("PutDataToBatch failed.");
        }
    }

    /**
     * Load the cached data of a resource from the database
     *
     * @param iQueryData database operation handle
     * @param objectType object type
     * @param timeType time type
     * @param resId res id
     * @return Map<String ,ResInfo>
     */
    public Map<String, ResInfo> loadCacheDataFromDB(IQueryData iQueryData, String objectType, String timeType, String resId) {
        // cache key of the resource details
        String querykey = "S_" + objectType + "_" + timeType + "_" + resId;
        try {
            // read the cached data
            byte[] bytes = iQueryData.queryDataByKey(iQueryData.getTaskTable(), querykey.getBytes(StandardCharsets.UTF_8));
            String cacheString = new String(bytes, StandardCharsets.UTF_8);

            // loading data from cache
            Map<String, ResInfo> temp = JSON.parseObject(cacheString, new TypeReference<Map<String, ResInfo>>()
            {
            }, new Feature[0]);

            // A null parse result goes to the same catch as a read error, so both end as an empty
            // map.
            if (temp == null) {
                throw new ReadInfoFromDBException();
            }
            logger.debug("Succeed to load cache.");
            return temp;
        }
        catch (Exception e) {
            logger.debug("load failed.");
            // no cache
            return new HashMap<>();
        }
    }
}
