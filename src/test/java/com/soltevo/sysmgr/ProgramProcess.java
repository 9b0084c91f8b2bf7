/*
 * Runs the program as a separate JVM for end-to-end tests and gives the tests HTTP and file
 * helpers. The constructor makes two temporary folders, one used as user.home and one as the
 * working folder filled from app/. withBrowser may then write a preference file under home, and
 * start launches java with all output going to console.txt in the working folder. launchURL and
 * base wait for the launch URL file there, and send issues requests against that base. close kills
 * the process and deletes both folders, so callers use try-with-resources or an after-class hook.
 */
package com.soltevo.sysmgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the program from SystemManager.main in its own process, as a user does: user.home is a
 * temporary folder, and so is the working folder, a copy of the repo's app/ folder.
 */
class ProgramProcess implements AutoCloseable {

    /**
     * Passed to the child as user.home; the preference folder lies beneath it, and close deletes
     * it.
     */
    final File home;
    /**
     * Working folder of the child; holds the copied app/ tree, console.txt and the launch URL
     * file.
     */
    final File work;
    final File preferenceFolder;
    /**
     * When set before start, it becomes the child's DISPLAY variable; when null, the child keeps
     * the environment inherited from the test JVM.
     */
    String display;
    /**
     * Null until start; close checks it, so an instance that was never started can still be
     * closed.
     */
    Process process;

    ProgramProcess() throws IOException {
        home = Files.createTempDirectory("sysmgr-home").toFile();
        work = Files.createTempDirectory("sysmgr-work").toFile();
        // Not created here; write creates it on the first withBrowser call.
        preferenceFolder = new File(home, "NetApp/SystemManager");
        // "app" resolves against the test JVM's working folder, so the tests must run from the
        // repo root.
        copy(Paths.get("app"), work.toPath());
    }

    /** Writes the preference file naming the browser; "true" is a browser that does nothing. */
    ProgramProcess withBrowser(String browser) throws IOException {
        // The browser string is placed into the XML as given, and the log level is fixed at INFO.
        write(new File(preferenceFolder, "SystemManager.config"), "<configuration-data><user-preference><browser>"
                + browser + "</browser><log-level>INFO</log-level></user-preference></configuration-data>");
        return this;
    }

    ProgramProcess start(String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        // Uses the same JRE that runs the tests.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Points the program at the temporary home, where withBrowser wrote its preference file.
        command.add("-Duser.home=" + home);
        command.add("-cp");
        // The paths are absolute because the child runs in the work folder; the java launcher
        // expands the trailing "*" to every jar in target/lib.
        command.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/lib").getAbsolutePath() + File.separator + "*");
        command.add("com.soltevo.sysmgr.SystemManager");
        for (String arg : args) {
            command.add(arg);
        }
        // stderr is merged into stdout and both go to console.txt in the work folder, where
        // awaitLine can look for lines.
        ProcessBuilder builder = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
                .redirectOutput(new File(work, "console.txt"));
        if (display != null) {
            builder.environment().put("DISPLAY", display);
        }
        // Returns as soon as the process exists; callers wait for readiness through launchURL or
        // base.
        process = builder.start();
        return this;
    }

    /** The launch URL the program writes, waited for. */
    String launchURL() throws Exception {
        File file = new File(work, "SystemManagerLaunchURL.txt");
        // Polls every 100 ms for up to 300 tries, about 30 s; if the file never appears, read
        // fails with an IOException.
        for (int i = 0; i < 300 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        return read(file);
    }

    /** The base URL of the started web application, ending in "/". */
    String base() throws Exception {
        String url = launchURL();
        // Cuts at the first '?', so a launch URL of the form X?Y gives X; a URL without '?' is
        // returned whole.
        return url.substring(0, url.indexOf('?') < 0 ? url.length() : url.indexOf('?'));
    }

    boolean exits(int seconds) throws InterruptedException {
        // True if the process ended within the time; on timeout it is left running.
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    /** Waits for a line holding the text in the file. */
    static String awaitLine(File file, String text) throws Exception {
        // Tries 200 times at 100 ms, about 20 s, re-reading the whole file each round so that
        // lines written later are found; returns null on timeout.
        for (int i = 0; i < 200; i++) {
            if (file.exists()) {
                for (String line : read(file).split("\n")) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        if (process != null) {
            // Kills the process and waits, so it no longer writes to the work folder while that
            // folder is deleted.
            process.destroyForcibly();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the folders below are still deleted.
                Thread.currentThread().interrupt();
            }
        }
        // Runs even for an instance that was never started. After a first close, delete finds no
        // folder and returns.
        delete(home.toPath());
        delete(work.toPath());
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        // Creates missing parent folders; Files.write replaces any earlier content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An HTTP answer: status, body and the connection for its headers. */
    static class Answer {
        int status;
        byte[] bytes;
        /**
         * Kept so tests can read headers and the content type after the body has been read.
         */
        HttpURLConnection connection;

        String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** Sends a request; a null body makes it a GET. Headers come as name, value pairs. */
    static Answer send(String url, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so tests see the servlet's own status.
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(60000);
        // Reads headers two at a time; an odd trailing name is ignored, so 5 entries set only 2
        // headers.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // Any non-null body, even "", enables output, and HttpURLConnection then sends a POST
            // instead of a GET.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        Answer answer = new Answer();
        answer.connection = connection;
        // Sends the request if it has not gone yet and blocks until the status line arrives.
        answer.status = connection.getResponseCode();
        // For 4xx and 5xx replies the body is on the error stream, because getInputStream throws
        // there. That stream can be null when there is no body, hence the check below.
        InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        // An empty array when no body came.
        answer.bytes = bytes.toByteArray();
        return answer;
    }

    static String post(String url, String body, String... headers) throws IOException {
        // The status is dropped; use send when it matters.
        return send(url, body, headers).body();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits each folder before its contents, so target folders exist before
            // their files are copied.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else if (!path.getFileName().toString().equals(".gitignore")) {
                    Files.copy(path, target);
                }
            }
        }
    }

    static void delete(Path root) throws IOException {
        // A missing root is not an error.
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse natural order puts each child before its parent folder, so every folder is
            // empty by the time it is deleted.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
