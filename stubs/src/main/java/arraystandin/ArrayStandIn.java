// Stands in for the storage array: starts every service the program reaches on the array (see stubs/array/README.md).
package arraystandin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps its state in /OSM/standin (the installed scripts use it too). Options (--name=value): sn, token,
 * readonly-token, ssh-port (default: the Port of /etc/ssh/sshd_config, else 22), inner-ip-conf (default
 * /OSM/conf/innerIpInformation.conf). Writes the controller OS's time zone file /etc/sysconfig/clock if missing.
 */
public final class ArrayStandIn {
    private static final Logger LOG = LoggerFactory.getLogger(ArrayStandIn.class);
    private static final String HOST = "127.0.0.1";

    private ArrayStandIn() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.replaceFirst("^--", "").split("=", 2);
            opt.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        Path state = Paths.get("/OSM/standin");
        // The scripts under /OSM/coffer_bin/pms run arraystandin.Tools on this classpath.
        Files.createDirectories(state);
        Files.write(state.resolve("classpath"), System.getProperty("java.class.path").getBytes(StandardCharsets.UTF_8));
        List<Controllers.Node> nodes = Controllers.readNodes(
                Paths.get(opt.getOrDefault("inner-ip-conf", "/OSM/conf/innerIpInformation.conf")));
        Model model = new Model(opt.getOrDefault("sn", "2102350000STANDIN01"), nodes, state.resolve("state.json"));
        TlvService tlv = new TlvService(model);
        Controllers controllers = new Controllers(model, state.resolve("controllers"));
        controllers.startSsh(sshPort(opt.get("ssh-port")), clientKey(state.resolve("keys/id_rsa")));
        new HttpApi(model, tlv, controllers).start(HOST, 8777, 8198, 5555);
        new NotifyServer(tlv, model).start(HOST, 8081);
        Map<String, String[]> sessions = new HashMap<>();
        sessions.put(opt.getOrDefault("token", "standin-admin-token"),
                new String[] {"admin", "performance_R,performance_W,storage_pool_R"});
        sessions.put(opt.getOrDefault("readonly-token", "standin-readonly-token"),
                new String[] {"monitor", "performance_R"});
        new ThriftServers(sessions).start(HOST, 21500, 31600);
        controllers.startCollection();
        LOG.info("array stand-in ready: SN {}, {} controllers, state in {}", model.sn, nodes.size(), state);
        Path clock = Paths.get("/etc/sysconfig/clock");
        if (!Files.exists(clock)) {
            Files.createDirectories(clock.getParent());
            String zone = "DEFAULT_TIMEZONE=\"" + TimeZone.getDefault().getID() + "\"\n";
            Files.write(clock, zone.getBytes(StandardCharsets.UTF_8));
        }
        new CountDownLatch(1).await();
    }

    private static int sshPort(String option) throws IOException {
        if (option != null) {
            return Integer.parseInt(option);
        }
        Path conf = Paths.get("/etc/ssh/sshd_config");
        if (Files.exists(conf)) {
            for (String line : Files.readAllLines(conf, StandardCharsets.UTF_8)) {
                if (line.trim().matches("^Port\\s+\\d+")) {
                    return Integer.parseInt(line.trim().split("\\s+")[1]);
                }
            }
        }
        return 22;
    }

    /** The controllers' login key for user ibc_os_hs (PKCS#8 PEM), made on first start. */
    private static KeyPair clientKey(Path file) throws IOException, GeneralSecurityException {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        if (!Files.exists(file)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            String pem = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            Files.createDirectories(file.getParent());
            Files.write(file, pem.getBytes(StandardCharsets.US_ASCII));
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
        String body = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
        return new KeyPair(rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
    }
}
