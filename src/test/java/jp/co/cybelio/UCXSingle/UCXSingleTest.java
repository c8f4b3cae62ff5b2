/*
 * Tests the UCXSingle command-line tool end to end. StandInServer is started once as a separate
 * Java process on a free loopback port that every test shares, and its port is read from the first
 * line it prints. Each test calls main() with standard output and standard error captured, then
 * checks the printed results, the files left locally, the server's output folder or a log file.
 * job() puts the host and port in front of the arguments, and file() writes data unique to each
 * test. Some tests call the Java API directly, or call getHeader with a byte-array stream in place
 * of the socket.
 */
package jp.co.cybelio.UCXSingle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool as a user does, against the stand-in server (stubs/StandInServer.java).
 */
class UCXSingleTest {

    @TempDir
    static Path output;

    /**
     * Shared by every test and ended in stopServer, because the server's accept loop never returns
     * on its own.
     */
    static Process server;

    static int port;

    /**
     * A fresh folder for each test method, so the data and output files of different tests never
     * collide.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Uses the launcher of the running JVM, whose source-file mode runs
        // stubs/StandInServer.java without a build; the relative paths need the project root as
        // the working directory.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Port 0 makes the server bind a free port; its stderr is inherited so that its stack
        // traces show up, while its stdout stays piped for the port.
        server = new ProcessBuilder(java, "stubs/StandInServer.java", "0", "stubs/settings", output.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its port, which it does only after binding, so later
        // connections cannot race the bind.
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().trim());
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /** Runs main() and returns what it printed: {standard output, standard error}. */
    static String[] main(String... args) {
        // Keeps the real streams so the finally block restores them even when main throws;
        // otherwise later output would go into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            UCXSingle.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 holds standard output and index 1 holds standard error, decoded with the
        // platform charset.
        return new String[] {o.toString(), e.toString()};
    }

    /** Runs main() against the stand-in server. */
    static String[] job(String... args) {
        // For example, job("-u", "sample", "a.csv") runs main("-h", "localhost", "-p", port, "-u",
        // "sample", "a.csv"), with the options ahead of the job name and source.
        String[] server = {"-h", "localhost", "-p", Integer.toString(port)};
        return main(Stream.concat(Arrays.stream(server), Arrays.stream(args)).toArray(String[]::new));
    }

    /** A data file in the test's folder, its content unique to its name. */
    Path file(String name) throws Exception {
        // The content starts with the file's name, so a created file can be matched to its test by
        // bytes: "create.csv" gives "data of create.csv\n1,2,3\n".
        return Files.writeString(dir.resolve(name), "data of " + name + "\n1,2,3\n");
    }

    /**
     * Turns the checked exception into an unchecked one so that it can be called inside the
     * anyMatch lambda.
     */
    static byte[] readAllBytes(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets fIn directly so getHeader parses a canned reply without a socket; the stream is left
     * just past the header.
     */
    static UCXSingle header(String reply) throws Exception {
        UCXSingle u = new UCXSingle();
        u.fIn = new ByteArrayInputStream(reply.getBytes());
        u.getHeader();
        return u;
    }

    @Test
    void dataFileIsCreatedOnTheServerAndDeleted() throws Exception {
        Path src = file("create.csv");
        byte[] data = Files.readAllBytes(src);

        String out = job("sample", src.toString())[0];

        assertTrue(out.contains("job-result: 0"), out);
        assertTrue(out.contains("ucx-result: 0"), out);
        // Without -u or -r, a successful job deletes the local source.
        assertFalse(Files.exists(src));
        // The output folder is shared by the whole class, so the created file is found by its
        // "sample-" prefix and identical bytes; Files.list must be closed, hence the try.
        try (Stream<Path> created = Files.list(output)) {
            assertTrue(created.anyMatch(p -> p.getFileName().toString().startsWith("sample-")
                    && Arrays.equals(data, readAllBytes(p))));
        }
    }

    @Test
    void getfileSavesTheCreatedFile() throws Exception {
        Path src = file("get.csv");
        byte[] data = Files.readAllBytes(src);
        Path got = dir.resolve("get.out");

        String out = job("-g", got.toString(), "sample", src.toString())[0];

        // The server returns the data unchanged, so the saved file equals the source byte for
        // byte.
        assertArrayEquals(data, Files.readAllBytes(got));
        assertTrue(out.contains("created-file: " + got), out);
    }

    @Test
    void zipSendsAndReceivesThroughGzip() throws Exception {
        Path src = file("zip.csv");
        byte[] data = Files.readAllBytes(src);
        Path got = dir.resolve("zip.out");

        // -z sends gzip data and takes back the gzip reply; the bytes must still round-trip
        // exactly.
        String out = job("-z", "-g", got.toString(), "sample", src.toString())[0];

        assertTrue(out.contains("job-result: 0"), out);
        assertArrayEquals(data, Files.readAllBytes(got));
    }

    @Test
    void urlSourceIsReadByTheServerAndKept() throws Exception {
        Path src = file("url.csv");

        // toUri gives a file: URL that the server reads itself, so the reported size equals the
        // file's size and the local file stays.
        String out = job("sample", src.toUri().toString())[0];

        assertTrue(out.contains("job-result: 0"), out);
        assertTrue(out.contains(Files.size(src) + " bytes"), out);
        assertTrue(Files.exists(src));
    }

    @Test
    void logfileHoldsBothHeaders() throws Exception {
        Path log = dir.resolve("log.txt");

        job("-l", log.toString(), "sample", file("log.csv").toString());

        String text = Files.readString(log);
        // The log records each header after a marker line and a blank line, with CRLF line ends.
        assertTrue(text.contains("Sending header...\r\n\r\nGET /SoUCSingle.serverobject HTTP/1.0"), text);
        assertTrue(text.contains("job-name:sample"), text);
        assertTrue(text.contains("Reading header...\r\n\r\njob-id:"), text);
        assertTrue(text.contains("job-result-code:0"), text);
    }

    @Test
    void sourceIsKeptOrDeletedByTheUndeleteOptions() throws Exception {
        // -u keeps the source whatever happens.
        Path kept = file("u.csv");
        job("-u", "sample", kept.toString());
        assertTrue(Files.exists(kept));

        Path failed = file("r-failed.csv");
        // -r keeps the source only on failure: an unknown job name makes the server answer
        // ucx-result -1.
        String out = job("-r", "unknown-job", failed.toString())[0];
        assertTrue(out.contains("ucx-result: -1"), out);
        assertTrue(Files.exists(failed));

        Path done = file("r-done.csv");
        job("-r", "sample", done.toString());
        assertFalse(Files.exists(done));
    }

    @Test
    void adjustmentsAndCsvFormatReachTheServerWithKeepAlive() throws Exception {
        // -adx given twice adds up (3 + 2 = 5); --adjustm-x is the long form behind adjustmx; -k 5
        // makes the server send a leading dummy line that the tool has to skip.
        String out = job("-adx", "3", "-adx", "2", "-ady", "-1", "--adjustm-x", "4", "-amy", "6", "-c", "1",
                "-k", "5", "sample", file("adjust.csv").toString())[0];

        assertTrue(out.contains("job-result: 0"), out);
        assertTrue(out.contains("adjustdx=5, adjustdy=-1, adjustmx=4, adjustmy=6, csvdataformatUTF8=1"), out);
    }

    @Test
    void resultToStderrMovesTheResultLines() throws Exception {
        String[] printed = job("-e", "sample", file("stderr.csv").toString());

        assertTrue(printed[1].contains("job-result: 0"), printed[1]);
        assertTrue(printed[1].contains("ucx-info: "), printed[1]);
        // With -e, no result line may stay on standard output.
        assertFalse(printed[0].contains("result"), printed[0]);
    }

    @Test
    void versionAndUsage() {
        // println ends the version line with the platform separator.
        String version = "jp.co.cybelio.UCXSingle.UCXSingle Version 1.04" + System.lineSeparator();
        assertEquals(version, main("-v")[0]);
        assertEquals(version, main("--version")[0]);

        assertTrue(main("--help")[0].startsWith("Usage : UCXSingle {option} Job-name {File or URL}"));
        // An unknown option and a missing job name both print usage on standard output.
        assertTrue(main("-x", "sample")[0].startsWith("Usage : "));
        assertTrue(main("-h", "localhost")[0].startsWith("Usage : "));
    }

    @Test
    void missingSourceAndTimeoutEndTheRun() throws Exception {
        // The socket is bound but never accepted, so connections wait in the backlog: connecting
        // succeeds but no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String silentPort = Integer.toString(silent.getLocalPort());

            // The missing source is reported before any reply is awaited, with the exception on
            // standard error and the usage on standard output.
            String[] printed = main("-h", "localhost", "-p", silentPort, "-t", "1", "sample",
                    dir.resolve("missing.csv").toString());
            assertTrue(printed[1].startsWith("java.io.FileNotFoundException: File Not Found"), printed[1]);
            assertTrue(printed[0].startsWith("Usage : "), printed[0]);

            // With no source, the tool sends its request and waits; the silent socket ends the run
            // with a timeout of value 1.
            printed = main("-h", "localhost", "-p", silentPort, "-t", "1", "sample");
            assertTrue(printed[1].startsWith("java.net.SocketTimeoutException"), printed[1]);
        }
    }

    @Test
    void javaCallerRunsAJob() throws Exception {
        Path src = file("api.csv");
        byte[] data = Files.readAllBytes(src);
        Path got = dir.resolve("api.out");

        // The last argument is the get-file path, the same as -g.
        UCXSingle u = new UCXSingle("localhost", port, "sample", src.toString(), got.toString());
        u.useCompression(true);
        u.setTimeoutValue(30);
        // The header is built before the transaction: a timeout of 30 gives a keep-alive interval
        // of 15.
        assertTrue(u.createHeader().contains("keep-alive-interval: 15\r\n"), "keep-alive in seconds");
        u.doTransaction();

        assertEquals(0, u.getUCXSingleResult());
        assertEquals(0, u.getUniConXResult());
        assertArrayEquals(data, Files.readAllBytes(got));
    }

    @Test
    void headerReaderRules() throws Exception {
        // Both "\n\n" and "\r\n\r\n" end the header, and nothing after it is read.
        for (String eol : new String[] {"\n", "\r\n"}) {
            // The same reply is parsed once with LF and once with CRLF line ends.
            UCXSingle u = header("job-result-code:0" + eol + "ucx-result-code:2" + eol + eol + "BODY");
            assertEquals(0, u.getUCXSingleResult());
            assertEquals(2, u.getUniConXResult());
            // Only the body is left in the stream, which shows that getHeader stops at the blank
            // line without reading ahead.
            assertEquals("BODY", new String(u.fIn.readAllBytes()));
        }

        // Leading dummy lines are skipped; keys are lower-cased, the value is all after the first colon;
        // a missing code gives -4971.
        UCXSingle u = header("dummy:\r\ndummy: 1\r\nJob-Result-Code: 1\r\nUCX-Info: a:b\r\n\r\n");
        assertFalse(u.fGetHeader.contains("dummy"), u.fGetHeader);
        assertEquals(1, u.getUCXSingleResult());
        assertEquals("a:b", u.fResUCXInfo);
        assertEquals(-4971, u.getUniConXResult());

        // A reply that ends before the blank line raises EOFException instead of returning a
        // partial header.
        assertThrows(EOFException.class, () -> header("job-result-code:0\r\n"));
    }
}
