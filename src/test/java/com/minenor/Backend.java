package com.minenor;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the backend replacement (stubs/server) for this JVM unless one already answers on this machine; its data
 * stays in -Dbackend.data when given, else in memory.
 */
public final class Backend {

    private static Process process;

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        if (process != null || answers()) {
            return;
        }
        File stubs = new File(System.getProperty("stubs.dir", "stubs"));
        ProcessBuilder builder = new ProcessBuilder("node", new File(stubs, "server/server.js").getPath());
        builder.environment().put("TLS_DIR", System.getProperty("tls.dir", "target/stubs-tls"));
        builder.environment().put("BIND", address());
        builder.environment().put("MODERATORS", System.getProperty("backend.moderators", ""));
        // the status reply's minimum app version; without the setting, MIN_VERSION from the environment (or 0)
        String minVersion = System.getProperty("backend.minVersion");
        if (minVersion != null) {
            builder.environment().put("MIN_VERSION", minVersion);
        }
        String data = System.getProperty("backend.data");
        if (data != null && !data.isEmpty()) {
            builder.environment().put("DATA_FILE", data);
        }
        String log = System.getProperty("backend.log");
        if (log == null) {
            builder.inheritIO();
        } else {
            builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(log)));
        }
        process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("backend replacement did not start (exit " + process.exitValue() + ")");
            }
            Thread.sleep(100);
        }
    }

    /** The loopback address the hosts file (-Dhosts.file) names; 127.0.0.1 with stubs/hosts. */
    private static String address() {
        return System.getProperty("backend.ip", "127.0.0.1");
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address(), 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
