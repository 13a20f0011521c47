package com.huawei.sr;

import arraystandin.ArrayStandIn;

import java.io.IOException;
import java.net.Socket;

/**
 * Installs the array stand-in's files under /OSM anew and starts the stand-in in this JVM, once.
 */
public final class TestArray {
    /**
     * The sign-in service knows this token with every permission.
     */
    public static final String TOKEN = "standin-admin-token";

    /**
     * The sign-in service knows this token with performance_R only.
     */
    public static final String READONLY_TOKEN = "standin-readonly-token";

    private static boolean started;

    private TestArray() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Each test class starts from a new array: no state, a new PMS LUN.
        Process install = new ProcessBuilder("sh", "-c",
                "rm -rf /OSM/standin /OSM/data/omm/pms && bash stubs/array/start.sh install").inheritIO().start();
        if (install.waitFor() != 0) {
            throw new IllegalStateException("the array stand-in's files could not be installed");
        }
        Thread array = new Thread(() -> {
            try {
                ArrayStandIn.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "array-stand-in");
        array.setDaemon(true);
        array.start();
        for (int port : new int[] {8777, 8198, 5555, 8081, 21500, 31600}) {
            waitPort(port);
        }
        started = true;
    }

    private static void waitPort(int port) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the array stand-in does not listen on " + port);
    }
}
