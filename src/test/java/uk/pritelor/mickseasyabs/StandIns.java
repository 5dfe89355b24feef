/*
 * Runs each server script under stubs/ with python3 as a child process on its own data folder and
 * keeps the server's base URL. startAll fills the three static fields and must run before tests
 * read them; stopAll ends the processes.
 */
package uk.pritelor.mickseasyabs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts a stand-in server of stubs/ on loopback and gives its address; test helper. */
final class StandIns implements AutoCloseable {
    static StandIns abs, navidrome, management;
    final String url;
    private final Process process;

    StandIns(String script, String data) throws Exception {
        // Port 0 leaves the choice of a free port to the OS, so the address is known only from
        // what the script prints.
        process = new ProcessBuilder("python3", "stubs/" + script, "--data", data, "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) throw new IllegalStateException(script + " did not start");
        url = line.substring(line.indexOf("http://"));
    }

    /** The three stand-ins with the sample data, fresh for each test. */
    static void startAll() throws Exception {
        abs = new StandIns("abs_server.py", "stubs/abs");
        navidrome = new StandIns("navidrome_server.py", "stubs/navidrome");
        management = new StandIns("management_server.py", "stubs/management");
        System.setProperty("management.root", management.url);
    }

    static void stopAll() {
        abs.close();
        navidrome.close();
        management.close();
    }

    static File sample(String path) {
        return new File("stubs", path);
    }

    @Override public void close() {
        process.destroy();
    }
}
