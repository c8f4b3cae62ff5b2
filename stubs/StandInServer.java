/*
 * Stand-in for the conversion server, for runs and tests on this machine only.
 * It answers the tool's requests (GET /SoUCSingle.serverobject) the way the tool expects, but renders
 * no forms: the created file is the data as received.
 *
 * Run without a build: java stubs/StandInServer.java [port [settings-folder [output-folder]]]
 * (defaults: 44080, stubs/settings, the system temp folder; port 0 takes a free port).
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StandInServer {

    static final String CRLF = "\r\n";

    static final String[] ADJUSTMENTS = {"adjustdx", "adjustdy", "adjustmx", "adjustmy", "csvdataformatUTF8"};

    public static void main(String[] args) throws Exception {

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 44080;
        File settings = new File(args.length > 1 ? args[1] : "stubs/settings");
        File output = new File(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir"));

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println(server.getLocalPort());
            System.out.flush();
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream(), settings, output);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serve one request: read the header and the data, then write the reply.
     */
    static void serve(InputStream in, OutputStream out, File settings, File output) throws Exception {

        Map<String, String> header = readHeader(in);
        String jobName = header.getOrDefault("job-name", "");
        String jobId = header.getOrDefault("job-id", "");
        boolean gzip = header.getOrDefault("compression-method", "").equals("gzip");

        byte[] data = null;
        String error = "";
        try {
            data = readData(in, header, gzip);
        } catch (IOException e) {
            error = "data can't be read: " + e;
        }

        if (header.getOrDefault("sub-command", "").startsWith("keep-alive-interval")) {
            out.write(("dummy:" + CRLF).getBytes());
            out.flush();
        }

        String r = "job-id:" + jobId + CRLF;
        byte[] body = new byte[0];
        if (jobName.equals("") || !new File(settings, jobName).isFile()) {
            r += "job-result-code:0" + CRLF + "ucx-result-code:-1" + CRLF;
            r += "ucx-info:unknown job name: " + jobName + CRLF;
        } else if (data == null) {
            r += "job-result-code:-1" + CRLF + "ucx-result-code:0" + CRLF;
            r += "ucx-info:" + error + CRLF;
        } else {
            String name = jobName + "-" + jobId + ".out";
            if (header.getOrDefault("command", "").equals("sendback-to-me")) {
                body = gzip ? gzip(data) : data;
            } else {
                File created = new File(output, name);
                Files.write(created.toPath(), data);
                name = created.getPath();
            }
            r += "job-result-code:0" + CRLF + "ucx-result-code:0" + CRLF;
            r += "created-file-name:" + name + CRLF;
            r += "created-file-size:" + data.length + CRLF;
            if (gzip) {
                r += "compression-method:gzip" + CRLF;
            }
            String info = "job " + jobName + ", " + data.length + " bytes";
            for (String a : ADJUSTMENTS) {
                if (header.containsKey(a.toLowerCase())) {
                    info += ", " + a + "=" + header.get(a.toLowerCase());
                }
            }
            r += "ucx-info:" + info + CRLF;
        }
        r += CRLF;

        out.write(r.getBytes());
        out.write(body);
        out.flush();
    }

    /**
     * Read the request header up to the blank line, one byte at a time so that the body stays unread.
     */
    static Map<String, String> readHeader(InputStream in) throws IOException {

        Map<String, String> header = new HashMap<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\r') {
                continue;
            }
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String s = line.toString();
            line.reset();
            if (s.isEmpty()) {
                return header;
            }
            int n = s.indexOf(':');
            if (n >= 0) {
                header.put(s.substring(0, n).trim().toLowerCase(), s.substring(n + 1).trim());
            }
        }
        throw new IOException("connection closed while reading header");
    }

    /**
     * Read the job's data: the body that follows the header, the source URL's content, or none.
     */
    static byte[] readData(InputStream in, Map<String, String> header, boolean gzip) throws IOException {

        int size = Integer.parseInt(header.getOrDefault("original-file-size", "0"));
        String url = header.getOrDefault("source-url", "");

        if (size > 0) {
            if (gzip) {
                return new GZIPInputStream(in).readAllBytes();
            }
            byte[] data = in.readNBytes(size);
            if (data.length < size) {
                throw new IOException("short body: " + data.length + " of " + size + " bytes");
            }
            return data;
        }
        if (!url.equals("")) {
            URL u = new URL(url);
            boolean loopback = u.getProtocol().equals("http") && InetAddress.getByName(u.getHost()).isLoopbackAddress();
            if (!u.getProtocol().equals("file") && !loopback) {
                throw new IOException("only file: and loopback http: URLs are read: " + url);
            }
            try (InputStream s = u.openStream()) {
                return s.readAllBytes();
            }
        }
        return new byte[0];
    }

    static byte[] gzip(byte[] data) throws IOException {

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) {
            z.write(data);
        }
        return b.toByteArray();
    }
}
