package com.meldalia.android;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the stand-in server of stubs/server once per test JVM, in its own process, with the
 * keystore Maven made beside the trust store (target/stand-in), and stops it at JVM shutdown.
 */
public final class StandInServerProcess {

    private static Process process;

    private StandInServerProcess() {
    }

    public static synchronized void ensureStarted() throws Exception {
        if (process != null) {
            return;
        }
        File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        File log = new File(dir, "server.log");
        // Another build's stand-in (another certificate) may hold the ports, or take them first.
        for (int attempt = 0; attempt < 10; attempt++) {
            for (int i = 0; i < 6000 && answers(); i++) {
                Thread.sleep(100);
            }
            Process started = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/StandInServer.java", "stubs/server/data",
                    new File(dir, "server.p12").getPath(), System.getProperty("javax.net.ssl.trustStorePassword"),
                    dir.getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(log)
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
            for (int i = 0; i < 300 && started.isAlive(); i++) {
                // Ours once it says so: another build's server may answer meanwhile.
                if (new String(Files.readAllBytes(log.toPath())).contains("stand-in server ready") && answers()) {
                    process = started;
                    return;
                }
                Thread.sleep(100);
            }
            started.destroy();
        }
        throw new IllegalStateException("stand-in server did not start, see " + log);
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }
}
