// Stands in for the storage array's thrift client: alarm and operation-log service (127.0.0.1:21500).
namespace java com.huawei.souththrift.alarm

struct Alarm {
  1: i64 almID,
  2: i32 almType,
  3: i64 almObjType,
  4: string almParam
}

service AlarmService {
  oneway void sendAlarm(1: Alarm alarm)
}
