/*
 * Stand-in for the log upload servers: https://uploads.example/upload.php (LinkLogger's XML logs)
 * and https://appdist.example/upload_comms.php (Link's comm logs), as routes on StandInServer.
 * It parses the multipart POST, stores the file it receives in target/uploads/<host>/ and answers
 * "<success>" only for a well-formed upload: the Content-Type's boundary around one part named
 * "logfile" whose file name is the one the "logfile" header gives, holding one whole gzip stream.
 * Anything else is answered with an <error> reply, which the app takes as a rejection.
 */
package com.garmevel.traxxaslink.stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class UploadServer {
    /** Where the received files are stored, one folder per host. */
    public static final File kFolder = new File("target/uploads");

    private static final Pattern kBoundary = Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)");
    private static final Pattern kPart = Pattern.compile("Content-Disposition: form-data; name=\"logfile\";\\s*filename=\"([^\"/]+)\"");

    private UploadServer() {}

    /** Adds both upload routes to the stand-in server. */
    public static void start() throws Exception {
        StandInServer server = StandInServer.get();
        server.route("uploads.example", "/upload.php", exchange -> upload(exchange, "uploads.example"));
        server.route("appdist.example", "/upload_comms.php", exchange -> upload(exchange, "appdist.example"));
    }

    private static void upload(HttpExchange exchange, String host) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        try {
            reply = store(exchange, host, body);
        }
        catch (IOException e) {
            reply = "<error>" + e.getMessage() + "</error>";
        }
        StandInServer.respond(exchange, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static String store(HttpExchange exchange, String host, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) throw new IOException("not a POST");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = kBoundary.matcher(contentType == null ? "" : contentType);
        if (!boundary.matches()) throw new IOException("not multipart");
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String open = "--" + boundary.group(1) + "\r\n";
        String close = "\r\n--" + boundary.group(1) + "--\r\n";
        int headersEnd = text.indexOf("\r\n\r\n");
        if (!text.startsWith(open) || !text.endsWith(close) || headersEnd < 0) throw new IOException("bad multipart framing");
        Matcher part = kPart.matcher(text.substring(open.length(), headersEnd));
        if (!part.find()) throw new IOException("no logfile part");
        String name = part.group(1);
        if (!name.equals(exchange.getRequestHeaders().getFirst("logfile"))) throw new IOException("file name differs from the logfile header");
        byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, body.length - close.length());
        if (data.length == 0) throw new IOException("empty file");
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            gzip.readAllBytes();
        }
        catch (IOException e) {
            throw new IOException("not a whole gzip file");
        }
        File folder = new File(kFolder, host);
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), data);
        return "<response><success>" + name + "</success></response>";
    }
}
