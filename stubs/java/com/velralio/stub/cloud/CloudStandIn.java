/*
 * Unlike the real services, it keeps no accounts or revisions: ids, page tokens and cursors are
 * built from paths and list positions, and each listing is sorted by path and rebuilt on every
 * request, so a folder changed between pages can shift or repeat entries.
 */
package com.velralio.stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive v2 and Dropbox v2 API servers (outside services): serves a folder of this machine
 * over HTTP on 127.0.0.1. Drive: files list/get, download, resumable upload; Dropbox: list_folder(/continue),
 * download, upload. Any bearer token is accepted. Run: java ... CloudStandIn FOLDER [PORT]
 */
public final class CloudStandIn {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final File root;
    private final int pageSize;
    private final HttpServer server;
    private final String url;
    private final Map<String, Object[]> uploads = new HashMap<String, Object[]>();

    private CloudStandIn(File root, int port, int pageSize) throws IOException {
        this.root = root.getCanonicalFile();
        this.pageSize = pageSize;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves root on the port (0: any free one), listing pageSize entries a page. */
    public static CloudStandIn start(File root, int port, int pageSize) throws IOException {
        return new CloudStandIn(root, port, pageSize);
    }

    public static void main(String[] a) throws IOException {
        System.out.println(start(new File(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 8080, 100).url());
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() < 8) {
                send(x, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            } else if (p.startsWith("/2/")) {
                dropbox(x, p.substring(3));
            } else {
                drive(x, p);
            }
        } catch (FileNotFoundException e) {
            send(x, p.startsWith("/2/") ? 409 : 404, p.startsWith("/2/")
                    ? "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}"
                    : "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "{}");
        } finally {
            x.close();
        }
    }

    private void drive(HttpExchange x, String p) throws IOException {
        if (p.startsWith("/drive/v2/files/")) {
            send(x, 200, driveFile(file(p.substring(16))).toString());
        } else if (p.equals("/drive/v2/files")) {
            String q = param(x, "q");
            // Only the folder id between the leading quote and "' in parents" is used; any other
            // condition in q, such as trashed = false, is ignored, though Drive applies the whole
            // query.
            File[] list = list(file(q.substring(1, q.lastIndexOf("' in parents"))));
            String token = param(x, "pageToken");
            // Page tokens are plain start indexes: with pageSize 100 and 250 entries, the pages
            // carry tokens "100", then "200", then none.
            int from = token == null ? 0 : Integer.parseInt(token), to = Math.min(from + pageSize, list.length);
            JsonArray items = new JsonArray();
            for (int i = from; i < to; i++) {
                items.add(driveFile(list[i]));
            }
            JsonObject o = new JsonObject();
            o.add("items", items);
            if (to < list.length) {
                o.addProperty("nextPageToken", String.valueOf(to));
            }
            send(x, 200, o.toString());
        } else if (p.startsWith("/download/")) {
            send(x, 200, Files.readAllBytes(file(p.substring(10)).toPath()), "application/octet-stream");
        } else if (p.equals("/upload/drive/v2/files") && "POST".equals(x.getRequestMethod())) {
            InputStream in = x.getRequestBody();
            if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JsonObject meta = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            File dir = file(meta.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString());
            String id = String.valueOf(uploads.size() + 1);
            uploads.put(id, new Object[] {new File(dir, new File(meta.get("title").getAsString()).getName()),
                    new ByteArrayOutputStream()});
            x.getResponseHeaders().add("Location", url + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
            send(x, 200, "");
        } else if (p.equals("/upload/drive/v2/files")) {
            Object[] up = uploads.get(param(x, "upload_id"));
            ByteArrayOutputStream buf = (ByteArrayOutputStream)up[1];
            buf.write(x.getRequestBody().readAllBytes());
            String range = x.getRequestHeaders().getFirst("Content-Range");
            // Each chunk is appended in arrival order; its start offset in Content-Range is not
            // checked, only the total after the slash.
            if (buf.size() < Long.parseLong(range.substring(range.indexOf('/') + 1))) {
                x.getResponseHeaders().add("Range", "bytes=0-" + (buf.size() - 1));
                send(x, 308, "");
            } else {
                Files.write(((File)up[0]).toPath(), buf.toByteArray());
                send(x, 200, driveFile((File)up[0]).toString());
            }
        } else {
            throw new FileNotFoundException(p);
        }
    }

    private void dropbox(HttpExchange x, String route) throws IOException {
        String header = x.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject arg = new JsonParser().parse(header != null ? header
                : new String(x.getRequestBody().readAllBytes(), "UTF-8")).getAsJsonObject();
        if (route.startsWith("files/list_folder")) {
            // A cursor is "offset:path", so with pageSize 100 a first call for /Docs returns
            // "100:/Docs", where Dropbox gives an opaque string.
            String cursor = arg.has("cursor") ? arg.get("cursor").getAsString() : "0:" + arg.get("path").getAsString();
            String path = cursor.substring(cursor.indexOf(':') + 1);
            File[] list = list(dropboxFile(path));
            int from = Integer.parseInt(cursor.substring(0, cursor.indexOf(':'))), to = Math.min(from + pageSize, list.length);
            JsonArray entries = new JsonArray();
            for (int i = from; i < to; i++) {
                entries.add(dropboxMeta(list[i]));
            }
            JsonObject o = new JsonObject();
            o.add("entries", entries);
            o.addProperty("cursor", to + ":" + path);
            o.addProperty("has_more", to < list.length);
            send(x, 200, o.toString());
        } else if (route.equals("files/download")) {
            File f = dropboxFile(arg.get("path").getAsString());
            x.getResponseHeaders().add("Dropbox-API-Result", dropboxMeta(f).toString());
            send(x, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
        } else if (route.equals("files/upload")) {
            String path = arg.get("path").getAsString();
            File dir = dropboxFile(path.substring(0, path.lastIndexOf('/')));
            String name = path.substring(path.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            String base = name.substring(0, dot), ext = name.substring(dot);
            // Dropbox's upload in its default add mode without autorename answers a conflict for a
            // taken name; here the name is always changed instead, so a.pdf becomes a (1).pdf,
            // then a (2).pdf.
            for (int i = 1; child(dir, name) != null; i++) {
                name = base + " (" + i + ")" + ext;
            }
            File f = new File(dir, name);
            Files.write(f.toPath(), x.getRequestBody().readAllBytes());
            send(x, 200, dropboxMeta(f).toString());
        } else {
            throw new FileNotFoundException(route);
        }
    }

    private File file(String id) throws IOException {
        File f = "root".equals(id) ? root : new File(root, id).getCanonicalFile();
        if (!f.exists() || !f.getPath().startsWith(root.getPath())) {
            throw new FileNotFoundException(id);
        }
        return f;
    }

    /** Dropbox paths ignore case. */
    private File dropboxFile(String path) throws FileNotFoundException {
        File f = root;
        for (String s : path.split("/")) {
            if (!s.isEmpty() && (f = child(f, s)) == null) {
                throw new FileNotFoundException(path);
            }
        }
        return f;
    }

    private static File child(File dir, String name) {
        for (File f : list(dir)) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    private static File[] list(File dir) {
        File[] list = dir.listFiles();
        list = list == null ? new File[0] : list;
        Arrays.sort(list);
        return list;
    }

    private String id(File f) {
        // Ids are paths relative to the root, where Drive uses opaque ids.
        return f.equals(root) ? "root" : f.getPath().substring(root.getPath().length() + 1);
    }

    private JsonObject driveFile(File f) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(f));
        o.addProperty("title", f.getName());
        if (f.isDirectory()) {
            o.addProperty("mimeType", FOLDER);
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            o.addProperty("mimeType", type == null ? "application/octet-stream" : type);
            o.addProperty("fileSize", String.valueOf(f.length()));
            o.addProperty("downloadUrl", url + "/download/" + URLEncoder.encode(id(f), "UTF-8").replace("+", "%20"));
        }
        return o;
    }

    private JsonObject dropboxMeta(File f) {
        JsonObject o = new JsonObject();
        String path = "/" + id(f);
        o.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        o.addProperty("name", f.getName());
        o.addProperty("id", "id:" + path);
        o.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        o.addProperty("path_display", path);
        if (f.isFile()) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            o.addProperty("client_modified", utc.format(f.lastModified()));
            o.addProperty("server_modified", utc.format(f.lastModified()));
            o.addProperty("rev", Long.toHexString(f.lastModified() | 1L << 40));
            o.addProperty("size", f.length());
        }
        return o;
    }

    private static String param(HttpExchange x, String name) throws IOException {
        String q = x.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(name + "=")) {
                return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange x, int code, String json) throws IOException {
        send(x, code, json.getBytes("UTF-8"), "application/json");
    }

    private static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }
}
