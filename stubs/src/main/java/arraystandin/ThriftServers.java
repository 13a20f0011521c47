// Stands in for the storage array: its thrift alarm service (21500) and AA sign-in service (31600).
package arraystandin;

import com.huawei.souththrift.aa.PermissionService;
import com.huawei.souththrift.aa.TokenInfo;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.souththrift.alarm.AlarmService;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain sockets with the binary protocol. Alarms are logged; tokens are looked up in the sessions the
 * stand-in was started with (a token may also arrive as "Internal:token").
 */
public class ThriftServers {
    static final int SESSION_KEY_IP_CHECK = 538513668;
    private static final Logger LOG = LoggerFactory.getLogger(ThriftServers.class);
    private static final Logger ALARMS = LoggerFactory.getLogger("arraystandin.alarms");
    private static final List<Alarm> RECEIVED = new CopyOnWriteArrayList<>();

    /** token -> {user, permitList} */
    private final Map<String, String[]> sessions;

    ThriftServers(Map<String, String[]> sessions) {
        this.sessions = sessions;
    }

    void start(String host, int alarmPort, int aaPort) throws TTransportException {
        AlarmService.Iface alarms = alarm -> {
            RECEIVED.add(alarm);
            ALARMS.info("alarm type={} id={} objType={} params={}",
                    alarm.getAlmType(), alarm.getAlmID(), alarm.getAlmObjType(), alarm.getAlmParam());
        };
        serve(host, alarmPort, new AlarmService.Processor<>(alarms), "alarm");
        serve(host, aaPort, new PermissionService.Processor<>((PermissionService.Iface) this::tokenInfo), "AA");
    }

    /** The alarms and logs received since the stand-in started in this JVM. */
    public static List<Alarm> received() {
        return RECEIVED;
    }

    private TokenInfo tokenInfo(String token) {
        String key = token != null && token.startsWith("Internal:") ? token.substring("Internal:".length()) : token;
        String[] session = key == null ? null : sessions.get(key);
        TokenInfo info = new TokenInfo();
        if (session == null) {
            info.setUserName("--");
            info.setStatus(0);
            info.setLoginIp("");
            info.setPermitList("");
            LOG.info("AA: unknown token refused");
            return info;
        }
        info.setUserName(session[0]);
        info.setLoginIp("127.0.0.1");
        info.setSessionKey(SESSION_KEY_IP_CHECK);
        info.setStatus(1);
        info.setPermitList(session[1]);
        LOG.info("AA: token of {} accepted ({})", session[0], session[1]);
        return info;
    }

    private void serve(String host, int port, TProcessor processor, String name) throws TTransportException {
        TServerSocket socket = new TServerSocket(new InetSocketAddress(host, port));
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor).maxWorkerThreads(8));
        Thread thread = new Thread(server::serve, "thrift-" + name);
        thread.setDaemon(true);
        thread.start();
        LOG.info("thrift {} service on {}:{}", name, host, port);
    }
}
