// Stands in for the storage array: its TLV notification socket (port 8081).
package arraystandin;

import com.huawei.thirdpart.ism.tlv.TLVUtils;
import com.huawei.thirdpart.ism.tlv.bean.DataPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each client sends TLV packages (28-byte head, body length at offset 24) and gets a reply with the same
 * serial; after the start-notify request it also gets a LUN-group or host-group change event (serial bit
 * 0x8000) whenever the model's group members change.
 */
class NotifyServer {
    private static final Logger LOG = LoggerFactory.getLogger(NotifyServer.class);

    private final TlvService tlv;
    private final List<OutputStream> subscribers = new CopyOnWriteArrayList<>();
    private final AtomicInteger serial = new AtomicInteger();

    NotifyServer(TlvService tlv, Model model) {
        this.tlv = tlv;
        model.onGroupChange(this::publish);
    }

    void start(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 16, InetAddress.getByName(host));
        LOG.info("notification socket on {}:{}", host, port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> serve(socket), "notify-" + socket.getPort());
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    LOG.error("accept failed: {}", e.getMessage());
                }
            }
        }, "notify-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[TLVUtils.HEAD_LENGTH];
                in.readFully(head);
                byte[] body = new byte[ByteBuffer.wrap(head, 24, 4).getInt()];
                in.readFully(body);
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                whole.write(head);
                whole.write(body);
                DataPackage request = TLVUtils.decode(whole.toByteArray());
                DataPackage reply = tlv.handle(request);
                synchronized (out) {
                    out.write(reply.toByteArray());
                    out.flush();
                }
                if (request.getHead().getCmdWord() == TlvService.NOTIFY_START && !subscribers.contains(out)) {
                    subscribers.add(out);
                    LOG.info("notification client {} subscribed", s.getRemoteSocketAddress());
                }
            }
        } catch (IOException | RuntimeException e) {
            LOG.info("notification client {} left: {}", socket.getRemoteSocketAddress(), e.getMessage());
        } finally {
            subscribers.remove(out);
        }
    }

    private void publish(int type, String id) {
        byte[] bytes = TlvService.event(type, id, (short) serial.incrementAndGet()).toByteArray();
        for (OutputStream out : subscribers) {
            try {
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
                LOG.info("sent change event for {}:{}", type, id);
            } catch (IOException e) {
                subscribers.remove(out);
            }
        }
    }
}
