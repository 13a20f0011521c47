// Stands in for the storage array's thrift client: session token lookup (AA) service (127.0.0.1:31600).
namespace java com.huawei.souththrift.aa

struct TokenInfo {
  1: string userName,
  2: string loginIp,
  3: i32 sessionKey,
  4: i32 status,
  5: string permitList
}

service PermissionService {
  TokenInfo getTokenInfoFromAA(1: string token)
}
