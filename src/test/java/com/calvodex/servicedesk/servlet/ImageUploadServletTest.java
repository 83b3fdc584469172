/*
 * Runs the webapp's WEB-INF, with the filters of web.xml, in embedded Jetty and posts images to
 * /ImageUpload over HTTP with basic authentication. start copies WEB-INF into the temporary root
 * before starting the server, so uploads are written under root, where stored and get read them
 * back. The server, base URL and captured log records are static and shared by all tests; a
 * handler on the SDPAPIUtil logger collects records for the file checks. Bodies are built by hand:
 * upload writes multipart data with boundary "b", sendDataUri a urlencoded form.
 */
package com.calvodex.servicedesk.servlet;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The servlet behind the filters of web.xml, in Jetty on a free port, with a temporary root. */
class ImageUploadServletTest {

    /**
     * Static, so one root serves every test and files from earlier tests remain; each test
     * therefore counts files only in its own module folder.
     */
    @TempDir
    static Path root;
    static Server server;
    static String base;
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * A copy-on-write list, because records are published from server threads while a test reads
     * them.
     */
    static final List<LogRecord> LOG = new CopyOnWriteArrayList<>();
    static final Logger FILE_IO_LOG = Logger.getLogger(SDPAPIUtil.class.getName());

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, read back once the server has started.
        server = new Server(0);
        WebAppContext app = new WebAppContext(root.toString(), "/");
        FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), root.resolve("WEB-INF").toFile());
        // Makes the webapp load classes from the test class path first, rather than from the
        // copied WEB-INF.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Registered after start, so records logged before this point are not captured.
        FILE_IO_LOG.addHandler(new Handler() {
            public void publish(LogRecord r) { LOG.add(r); }
            public void flush() { }
            public void close() { }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Encodes a black RGB image of the given size.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Posts Module and the files (name, bytes, ...) as multipart/form-data. */
    static HttpResponse<String> upload(String login, String module, Object... files) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"Module\"\r\n\r\n" + module + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < files.length; i += 2) {
            body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + files[i] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes((byte[]) files[i + 1]);
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes("--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return send(login, "multipart/form-data; boundary=b", body.toByteArray());
    }

    static HttpResponse<String> send(String login, String contentType, byte[] body) throws Exception {
        // The login is the user name, with "x" as password.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/ImageUpload")).header("Content-Type", contentType)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":x").getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Posts Module and the bytes as a data URI of a PNG, as a form. */
    static HttpResponse<String> sendDataUri(String login, String module, byte[] bytes) throws Exception {
        // The whole data URI is urlencoded so that base64 '+', '/' and '=' reach the server
        // intact.
        String form = "Module=" + module + "&dataURI=" + URLEncoder.encode("data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), StandardCharsets.UTF_8);
        return send(login, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] get(String path) throws Exception {
        HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    /**
     * Drops the leading slash to resolve the file under root, then lists its siblings that share
     * the name before the extension, sorted; e.g. /inline/icon/2/abc_1.png gives abc_1.png,
     * abc_1_16x16.png and so on.
     */
    static String[] stored(String contentUrl) {
        File file = root.resolve(contentUrl.substring(1)).toFile();
        String prefix = file.getName().substring(0, file.getName().lastIndexOf('.'));
        String[] names = file.getParentFile().list((dir, name) -> name.startsWith(prefix));
        Arrays.sort(names);
        return names;
    }

    @Test
    void scaleKeepsOriginalAndSizesAndReportsEachFailure() throws Exception {
        byte[] image = png(120, 80);
        // Three files: a real PNG, text named .png and a .txt file; only the first should be
        // stored.
        JSONObject reply = new JSONObject(upload("technician", "icon", "a.png", image, "fake.png", "text".getBytes(), "notes.txt", "text".getBytes()).body());

        JSONArray images = reply.getJSONArray("images");
        assertEquals(1, images.length());
        String url = images.getJSONObject(0).getString("content_url");
        assertTrue(url.matches("/inline/icon/2/\\w{10}_\\d+\\.png"), url);
        assertArrayEquals(image, get(url));
        String name = url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
        // The original is kept byte for byte beside 16, 32 and 64 pixel copies.
        assertArrayEquals(new String[] {name + ".png", name + "_16x16.png", name + "_32x32.png", name + "_64x64.png"}, stored(url));
        assertEquals(32, ImageIO.read(root.resolve("inline/icon/2/" + name + "_32x32.png").toFile()).getWidth());
        // Log parameter 1 is expected to hold the stored name and parameter 6 the request path.
        assertTrue(LOG.stream().anyMatch(r -> name.equals(r.getParameters()[1]) && "/ImageUpload".equals(r.getParameters()[6])));

        // Failures are reported in upload order, each identified by its file name.
        JSONArray failures = reply.getJSONArray("response_status");
        assertEquals("fake.png", failures.getJSONObject(0).getString("id"));
        assertEquals("The file is not a valid image.", failures.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals("notes.txt", failures.getJSONObject(1).getString("id"));
        assertEquals("Files of this type cannot be uploaded.", failures.getJSONObject(1).getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    void scaleReplaceOriginalKeepsOnlyTheResizedImage() throws Exception {
        JSONObject reply = new JSONObject(upload("administrator", "Logo", "b.png", png(40, 40)).body());
        assertEquals("success", reply.getJSONObject("response_status").getString("status"));
        String url = reply.getJSONArray("images").getJSONObject(0).getString("content_url");
        // The Logo module is expected to keep only a resized image: a 40x40 upload comes back 200
        // by 50.
        assertEquals(1, stored(url).length);
        BufferedImage logo = ImageIO.read(new ByteArrayInputStream(get(url)));
        assertEquals(200, logo.getWidth());
        assertEquals(50, logo.getHeight());

        reply = new JSONObject(upload("administrator", "logo", "x.gif", "no image".getBytes()).body());
        assertFalse(reply.has("images"));
        assertEquals("failed", reply.getJSONObject("response_status").getString("status"));
    }

    @Test
    void dataUriIsStoredUnderTheCleanedModule() throws Exception {
        byte[] image = png(10, 10);
        // The module "..././notes" is expected to be stored under inline/notes, and the reply is
        // the plain-text URL with 32 hex characters as name.
        HttpResponse<String> response = sendDataUri("requester", "..././notes", image);
        assertTrue(response.body().matches("/inline/notes/3/[0-9a-f]{32}\\.png"), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertArrayEquals(image, get(response.body()));

        String[] before = root.resolve("inline/notes/3").toFile().list();
        // Data that is not an image is refused with 400 and adds no file.
        assertEquals(400, sendDataUri("requester", "notes", "text".getBytes()).statusCode());
        assertEquals(before.length, root.resolve("inline/notes/3").toFile().list().length);
    }

    @Test
    void dataUriFormsAreBoundByTheUploadRuleNotTheContainer() throws Exception {
        // A PNG padded with zeros to 1 MiB (1 << 20 bytes) grows further once base64 and
        // urlencoded into the form, yet is expected to be accepted.
        byte[] image = Arrays.copyOf(png(10, 10), 1 << 20);
        HttpResponse<String> response = sendDataUri("technician", "large", image);
        assertTrue(response.body().startsWith("/inline/large/2/"), response.body());
        assertArrayEquals(image, get(response.body()));

        // 5242881 bytes is one more than 5 MiB (5 × 1048576); it is refused and leaves only the
        // first file.
        assertEquals(400, sendDataUri("technician", "large", Arrays.copyOf(png(10, 10), 5242881)).statusCode());
        assertEquals(1, root.resolve("inline/large/2").toFile().list().length);
    }
}
