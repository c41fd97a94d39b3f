/*
 * Stand-in for the distribution server (downloads.example) and the download cache
 * (cache.downloads.example). Files are served from stubs/www/<host>/ with HEAD and byte ranges.
 * The distribution manifest is made from the files beside it: every jar under playtalk_mods/ is a
 * content file, and PlayTalk-<version>.apk is the launcher package. In served JSON, every object
 * whose "url" names a served file gets the "sha1" and "size" of the bytes served for it, and an
 * asset index entry {"file": name} becomes {"hash", "size"} of that file under
 * resources.download.minecraft.net/, where it is then served by its hash.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FileStub {
    private static final String MANIFEST = "/launcher/android/stable/manifest.json";
    private static final String ASSET_HOST = "resources.download.minecraft.net";
    private static final Pattern APK = Pattern.compile("PlayTalk-(\\d+)\\.(\\d+)\\.(\\d+)\\.apk");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Gson GSON = new Gson();

    private final File root;

    FileStub(File root) {
        this.root = root;
    }

    void handle(String host, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("downloads.example".equals(host) && MANIFEST.equals(path)) {
            sendBytes(exchange, manifest(new File(root, host + path).getParentFile()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean asset = path.startsWith("/cache/v1/" + ASSET_HOST + "/");
        File file = asset ? assetByHash(path.substring(path.lastIndexOf('/') + 1)) : new File(root, host + path);
        if (file == null || !file.isFile()) {
            StubServers.send(exchange, 404, "");
        } else if (!asset && isJson(file)) {
            sendBytes(exchange, served(file));
        } else {
            sendFile(exchange, file);
        }
    }

    private String manifest(File dir) throws Exception {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schema", 1);
        manifest.addProperty("platform", "android");
        manifest.addProperty("channel", "stable");
        manifest.addProperty("baseUrl", "https://downloads.example/launcher/android/stable/");
        manifest.addProperty("chunkSize", 262144);
        manifest.addProperty("threads", 4);
        JsonArray files = new JsonArray();
        File[] mods = new File(dir, "playtalk_mods").listFiles((d, name) -> name.endsWith(".jar"));
        for (File mod : mods) {
            JsonObject entry = entry(mod, "playtalk_mods/" + mod.getName());
            entry.addProperty("dest", "playtalk_mods/" + mod.getName());
            files.add(entry);
        }
        manifest.add("files", files);
        for (File file : dir.listFiles()) {
            Matcher apk = APK.matcher(file.getName());
            if (!apk.matches()) continue;
            manifest.addProperty("version", apk.group(1) + "." + apk.group(2) + "." + apk.group(3));
            manifest.addProperty("versionCode", Integer.parseInt(apk.group(1)) * 10_000_000
                    + Integer.parseInt(apk.group(2)) * 10_000 + Integer.parseInt(apk.group(3)));
            manifest.add("package", entry(file, file.getName()));
        }
        return GSON.toJson(manifest);
    }

    private static JsonObject entry(File file, String path) throws Exception {
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path);
        entry.addProperty("size", file.length());
        entry.addProperty("sha256", hash("SHA-256", file));
        return entry;
    }

    private JsonElement fillHashes(JsonElement element) throws Exception {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) fillHashes(item);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("file")) {
                File asset = new File(root, "cache.downloads.example/cache/v1/" + ASSET_HOST + "/"
                        + object.remove("file").getAsString());
                object.addProperty("hash", hash("SHA-1", asset));
                object.addProperty("size", asset.length());
            }
            if (object.has("url") && object.get("url").isJsonPrimitive()) {
                URL url = new URL(object.get("url").getAsString());
                File target = new File(root, "cache.downloads.example/cache/v1/" + url.getHost() + url.getPath());
                if (target.isFile()) {
                    byte[] served = served(target);
                    object.addProperty("sha1", hash("SHA-1", served));
                    object.addProperty("size", served.length);
                }
            }
            for (Map.Entry<String, JsonElement> child : object.entrySet()) fillHashes(child.getValue());
        }
        return element;
    }

    private static boolean isJson(File file) {
        return file.getName().endsWith(".json") || file.getName().equals("json");
    }

    /** A JSON file is served with its hashes filled in, any other file as it is. */
    private byte[] served(File file) throws Exception {
        if (!isJson(file)) return Files.readAllBytes(file.toPath());
        JsonElement json = GSON.fromJson(Files.readString(file.toPath()), JsonElement.class);
        return GSON.toJson(fillHashes(json)).getBytes(StandardCharsets.UTF_8);
    }

    private File assetByHash(String sha1) throws Exception {
        File[] assets = new File(root, "cache.downloads.example/cache/v1/" + ASSET_HOST).listFiles();
        for (File asset : assets) {
            if (asset.isFile() && hash("SHA-1", asset).equals(sha1)) return asset;
        }
        return null;
    }

    /** Answers HEAD with the length, and a Range request with 206 and that part. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) break;
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    private static void sendBytes(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        if ("HEAD".equals(exchange.getRequestMethod())) return;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hash(String algorithm, File file) throws Exception {
        return hash(algorithm, Files.readAllBytes(file.toPath()));
    }

    private static String hash(String algorithm, byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
