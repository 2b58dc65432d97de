/*
 * Routes each request by the end of its path: files are served only from directly inside the files
 * folder, unmatched paths get a plain-text HTTP 404, and every JSON reply goes out with HTTP
 * status 200, carrying its outcome in the body code (403, 404, or 400 when a RuntimeException is
 * thrown while reading the request). rawStripResult decodes the hex frame, checks it and derives a
 * T/C ratio (-1 when C is below 3000, 0 when T is below 1000). It then reuses stripResult, which
 * passes ratios at or below 0 through uncalibrated, and stores each 200 result in stripRecords.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's HTTP backend, which can't be had here: a small server on 127.0.0.1 that
 * answers the paths of ScService from its data file (strip batches with their calibration, a
 * firmware catalogue) and keeps what is uploaded. Its licence endpoint always refuses.
 * Run: main(port, dataFile); port 0 picks a free one.
 */
public class BackendStub {
    private static BackendStub shared;

    private final HttpServer server;
    private final File filesDir;
    private final JsonObject data;
    /**
     * Every accepted upload: the form fields, plus "fileName" and "fileSize" of the file part.
     */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());
    /**
     * Strip results computed from uploaded raw frames.
     */
    public final List<JsonObject> stripRecords = Collections.synchronizedList(new ArrayList<>());
    /**
     * While set, every request is dropped without an answer, as by a server out of reach.
     */
    public volatile boolean down;

    public BackendStub(int port, File dataFile) throws IOException {
        data = new Gson().fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        filesDir = new File(dataFile.getParentFile(), "files");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * One server per JVM, since the SDK keeps the first base URL it gets.
     */
    public static synchronized BackendStub shared() throws IOException {
        if (shared == null) {
            shared = new BackendStub(0, new File("stubs/backend/data.json"));
        }
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        System.out.println("Backend stand-in at " + stub.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/files/")) {
                File file = new File(filesDir, path.substring("/files/".length()));
                if (file.isFile() && file.getParentFile().equals(filesDir)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            JsonObject reply;
            if (path.endsWith("custom/auth/author")) {
                reply = answer(403, "Licence refused", null);
            } else if (path.endsWith("custom/ble/firmwareVersion")) {
                reply = firmwareVersion(new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            } else if (path.endsWith("through-ratio-get-value")) {
                JsonObject request = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                reply = stripResult(request.get("scanBatch").getAsString(), request.get("paperId").getAsString(),
                        Double.parseDouble(request.get("ratio").getAsString()));
            } else if (path.endsWith("get-strip-result-without-info")) {
                reply = rawStripResult(new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            } else if (path.endsWith("get-strip-detail-info")) {
                JsonObject batch = findBatch(query.get("scanBatch"));
                reply = batch == null ? answer(404, "Unknown batch", null) : answer(200, "Success", detail(batch));
            } else if (path.endsWith("get-all-strip-info")) {
                JsonObject groups = new JsonObject();
                for (String category : new String[]{"lh", "hcg", "fsh"}) {
                    groups.add(category, new JsonArray());
                }
                for (JsonElement batch : data.getAsJsonArray("batches")) {
                    groups.getAsJsonArray(batch.getAsJsonObject().get("cardCategory").getAsString()).add(detail(batch.getAsJsonObject()));
                }
                reply = answer(200, "Success", groups);
            } else if (path.endsWith("saasPaperPanoramaUploadForm") || path.endsWith("fetalHeart/saveRecord")) {
                Map<String, String> upload = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                upload.put("path", path);
                uploads.add(upload);
                reply = answer(200, "Success", null);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 200, "application/json", answer(400, "Bad request: " + e, null).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject firmwareVersion(JsonObject request) {
        int factory = request.get("factory").getAsInt();
        int generation = request.get("firmwareGeneration").getAsInt();
        JsonObject newest = null;
        for (JsonElement element : data.getAsJsonArray("firmware")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("factory").getAsInt() == factory && entry.get("firmwareGeneration").getAsInt() == generation
                    && (newest == null || compareVersions(entry.get("version").getAsString(), newest.get("version").getAsString()) > 0)) {
                newest = entry;
            }
        }
        if (newest == null) {
            return answer(404, "No firmware for factory " + factory + " generation " + generation, null);
        }
        JsonObject result = new JsonObject();
        result.addProperty("fileUrl", baseUrl() + "files/" + newest.get("file").getAsString());
        result.addProperty("version", newest.get("version").getAsString());
        result.addProperty("type", newest.get("type").getAsInt());
        return answer(200, "Success", result);
    }

    static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long numberA = i < partsA.length ? Long.parseLong(partsA[i]) : 0;
            long numberB = i < partsB.length ? Long.parseLong(partsB[i]) : 0;
            if (numberA != numberB) {
                return Long.compare(numberA, numberB);
            }
        }
        return 0;
    }

    private JsonObject stripResult(String scanBatch, String paperId, double ratio) {
        JsonObject batch = findBatch(scanBatch);
        if (batch == null) {
            return answer(404, "Unknown batch " + scanBatch, null);
        }
        JsonObject result = new JsonObject();
        result.addProperty("paperId", paperId);
        result.addProperty("batchId", scanBatch);
        result.addProperty("result", ratio <= 0 ? ratio : calibrate(batch.getAsJsonArray("calibration"), ratio));
        result.addProperty("stripFlag", batch.get("stripFlag").getAsInt());
        return answer(200, "Success", result);
    }

    /**
     * Linear between the calibration points [ratio, value], held flat outside them.
     */
    static double calibrate(JsonArray points, double ratio) {
        JsonArray previous = points.get(0).getAsJsonArray();
        if (ratio <= previous.get(0).getAsDouble()) {
            return previous.get(1).getAsDouble();
        }
        for (JsonElement element : points) {
            JsonArray point = element.getAsJsonArray();
            double x = point.get(0).getAsDouble();
            if (ratio <= x) {
                double x0 = previous.get(0).getAsDouble();
                double y0 = previous.get(1).getAsDouble();
                return y0 + (point.get(1).getAsDouble() - y0) * (ratio - x0) / (x - x0);
            }
            previous = point;
        }
        return previous.get(1).getAsDouble();
    }

    /**
     * Checks the frame fc 11, length, packet, sum, aa 55, and rates the packet's T/C densities.
     */
    private JsonObject rawStripResult(JsonObject request) {
        String hex = request.get("rawData").getAsString();
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        int length = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        if ((frame[0] & 0xFF) != 0xfc || frame[1] != 0x11 || frame.length != length + 10
                || (frame[frame.length - 2] & 0xFF) != 0xaa || frame[frame.length - 1] != 0x55) {
            return answer(400, "Bad frame", null);
        }
        long sum = 0;
        for (int i = 4; i < 4 + length; i++) {
            sum += frame[i] & 0xFF;
        }
        if (sum != readNumber(frame, 4 + length, 4)) {
            return answer(400, "Bad sum", null);
        }
        long c = readNumber(frame, 4 + 11, 4);
        long t = readNumber(frame, 4 + 15, 4);
        double ratio = c < 3000 ? -1 : t < 1000 ? 0 : t * 1.0 / c;
        JsonObject reply = stripResult(request.get("scanBatch").getAsString(), request.get("paperId").getAsString(), ratio);
        if (reply.get("code").getAsInt() == 200) {
            JsonObject record = reply.getAsJsonObject("data");
            record.addProperty("t", t);
            record.addProperty("c", c);
            record.addProperty("stripTime", request.get("stripTime").getAsString());
            stripRecords.add(record);
        }
        return reply;
    }

    private static long readNumber(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = value << 8 | (bytes[i] & 0xFF);
        }
        return value;
    }

    private JsonObject findBatch(String scanBatch) {
        for (JsonElement element : data.getAsJsonArray("batches")) {
            if (element.getAsJsonObject().get("cardBatchId").getAsString().equals(scanBatch)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject detail(JsonObject batch) {
        JsonObject detail = batch.deepCopy();
        detail.remove("calibration");
        return detail;
    }

    private static JsonObject answer(int code, String message, JsonElement body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        if (body != null) {
            reply.add("data", body);
        }
        return reply;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /**
     * Form fields by name; a part with a file name gives "fileField", "fileName" and "fileSize".
     */
    private static Map<String, String> parseMultipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so file sizes stay exact.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                fields.put("fileField", name);
                fields.put("fileName", fileName);
                fields.put("fileSize", String.valueOf(content.length()));
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String headerValue(String headers, String key) {
        int start = headers.indexOf(" " + key + "=\"");
        if (start < 0) {
            start = headers.indexOf(";" + key + "=\"");
        }
        if (start < 0) {
            return null;
        }
        start += key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
