package com.meldalia.android;

import java.io.File;
import java.net.Socket;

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
        // A stand-in of another test run on this machine holds the ports, with its own key, until
        // that run ends.
        for (int i = 0; i < 6000 && answers(); i++) {
            Thread.sleep(100);
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StandInServer.java", "stubs/server/data",
                new File(dir, "server.p12").getPath(), System.getProperty("javax.net.ssl.trustStorePassword"),
                dir.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File(dir, "server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("stand-in server stopped, see " + new File(dir, "server.log"));
            }
            if (answers()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("stand-in server did not answer on 127.0.0.1:443");
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }
}
