/*
 * Parses a distribution manifest JSON into an immutable description of one optional package entry
 * and a list of file entries, and resolves entry paths against the manifest's base URL. parse
 * reads the top-level fields and passes each entry object through parseEntry. parseEntry validates
 * path, dest, size and sha256 and fills per-entry defaults from the manifest-level chunk size.
 * parse then wraps the entries in an unmodifiable list. Every validation failure, JSON error or
 * unsafe path leaves parse as an IOException. Callers then use contentFiles to pick what to
 * install and resolve to build each download address.
 */
package net.telvira.pojavlaunch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayTalkManifest {
    public static final int SCHEMA = 1;

    public final int schema;
    public final String platform;
    public final String channel;
    public final String version;
    public final int versionCode;
    public final String publishedAt;
    public final String baseUrl;
    public final int chunkSize;
    public final int threads;
    public final Entry packageFile;
    public final List<Entry> files;

    private PlayTalkManifest(
            int schema,
            String platform,
            String channel,
            String version,
            int versionCode,
            String publishedAt,
            String baseUrl,
            int chunkSize,
            int threads,
            Entry packageFile,
            List<Entry> files) {
        this.schema = schema;
        this.platform = platform;
        this.channel = channel;
        this.version = version;
        this.versionCode = versionCode;
        this.publishedAt = publishedAt;
        this.baseUrl = baseUrl;
        this.chunkSize = chunkSize;
        this.threads = threads;
        this.packageFile = packageFile;
        this.files = files;
    }

    /**
     * Returns a new mutable list of the entries that are non-null, not of role "package" and
     * required; a files entry that declares role "package" is left out too, and optional entries
     * never appear.
     */
    public List<Entry> contentFiles() {
        List<Entry> out = new ArrayList<>();
        for (Entry e : files) {
            if (e != null && !e.isPackage() && e.required) out.add(e);
        }
        return out;
    }

    /**
     * Absolute http or https paths pass through unchanged; anything else is joined to baseUrl with
     * exactly one slash between, so base "dist" with path "/mods/a.jar" gives "dist/mods/a.jar", a
     * null baseUrl gives "/mods/a.jar", and a null path gives "".
     */
    public String resolve(String path) {
        if (path == null) return "";
        if (path.startsWith("https://") || path.startsWith("http://")) return path;
        String base = baseUrl != null ? baseUrl : "";
        if (!base.endsWith("/")) base += "/";
        if (path.startsWith("/")) path = path.substring(1);
        return base + path;
    }

    public static PlayTalkManifest parse(String json) throws IOException {
        // Null or blank input is rejected before the JSON parser runs.
        if (json == null || json.trim().isEmpty()) {
            throw new IOException("Empty distribution manifest");
        }

        try {
            JSONObject root = new JSONObject(json);
            // A missing schema counts as SCHEMA (1); values below 1 are rejected, higher values
            // are accepted as they stand, and this IOException is not one of the caught types, so
            // it leaves parse with its own message.
            int schema = root.optInt("schema", SCHEMA);
            if (schema < 1) {
                throw new IOException("Unsupported manifest schema " + schema);
            }

            String baseUrl = root.optString("baseUrl", "");
            // The default chunk size is the downloader's 4 MiB, and entries inherit it.
            int chunkSize = root.optInt("chunkSize", PlayTalkChunkDownloader.DEFAULT_CHUNK_SIZE);
            Entry packageFile = null;
            // An absent or JSON null "package" leaves packageFile null; otherwise it is parsed
            // with default role "package".
            if (root.has("package") && !root.isNull("package")) {
                packageFile = parseEntry(root.getJSONObject("package"), "package", chunkSize, baseUrl);
            }

            JSONArray filesArray = root.optJSONArray("files");
            List<Entry> files = new ArrayList<>();
            if (filesArray != null) {
                // Array elements that are not objects are skipped silently, while an object that
                // fails validation aborts the whole parse.
                for (int i = 0; i < filesArray.length(); i++) {
                    JSONObject item = filesArray.optJSONObject(i);
                    if (item != null) {
                        files.add(parseEntry(item, "content", chunkSize, baseUrl));
                    }
                }
            }

            // Top-level defaults: channel "stable", versionCode 0, threads 0, and empty strings
            // for platform, version and publishedAt.
            return new PlayTalkManifest(
                    schema,
                    root.optString("platform", ""),
                    root.optString("channel", "stable"),
                    root.optString("version", ""),
                    root.optInt("versionCode", 0),
                    root.optString("publishedAt", ""),
                    baseUrl,
                    chunkSize,
                    root.optInt("threads", 0),
                    packageFile,
                    Collections.unmodifiableList(files));
        } catch (JSONException e) {
            throw new IOException("Bad distribution manifest", e);
        } catch (IllegalArgumentException e) {
            // rejectTraversal signals unsafe paths with IllegalArgumentException; converting it
            // here makes IOException the only failure callers see, with the unsafe-path message
            // kept.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Entry parseEntry(JSONObject item, String defaultRole, int defaultChunkSize, String baseUrl)
            throws IOException {
        String path = item.optString("path", "");
        if (path.isEmpty()) throw new IOException("Manifest entry missing path");
        // The path is required and checked for traversal before anything else, so an entry with
        // both a bad path and a bad hash reports the path.
        rejectTraversal(path, "path");

        String role = item.optString("role", defaultRole);
        String dest = item.optString("dest", "");
        // A content entry must name a dest, and any non-empty dest, whatever the role, must also
        // pass the traversal check; a package entry may leave dest empty.
        if ("content".equals(role) || dest.length() > 0) {
            if ("content".equals(role) && dest.isEmpty()) {
                throw new IOException("Content entry missing dest for " + path);
            }
            if (!dest.isEmpty()) rejectTraversal(dest, "dest");
        }

        // A missing size reads as -1 and is rejected, while 0 is accepted.
        long size = item.optLong("size", -1L);
        if (size < 0) throw new IOException("Manifest entry missing size for " + path);

        // The hash is lowercased first, so uppercase hex is accepted, and must then be exactly 64
        // hex digits, the length of a SHA-256 digest.
        String sha = item.optString("sha256", "").toLowerCase(Locale.ROOT);
        if (!sha.matches("[0-9a-f]{64}")) {
            throw new IOException("Manifest entry missing sha256 for " + path);
        }

        // A missing, zero or negative per-entry chunkSize falls back to the manifest-level value.
        int chunkSize = item.optInt("chunkSize", defaultChunkSize);
        if (chunkSize <= 0) chunkSize = defaultChunkSize;
        String[] chunkSha256 = readChunkSha(item.optJSONArray("chunkSha256"));

        // A missing id defaults to the path and a missing name to the last path segment, so
        // "mods/a.jar" gets name "a.jar"; required is true unless the key is present and reads
        // false.
        return new Entry(
                item.optString("id", path),
                role,
                item.optString("name", fileName(path)),
                path,
                dest,
                size,
                sha,
                chunkSize,
                item.optInt("chunks", 0),
                chunkSha256,
                !item.has("required") || item.optBoolean("required", true));
    }

    private static String[] readChunkSha(JSONArray array) {
        // Absent or empty arrays give null rather than an empty array; elements are lowercased but
        // not length-checked here, and missing elements become empty strings.
        if (array == null || array.length() == 0) return null;
        String[] out = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            out[i] = array.optString(i, "").toLowerCase(Locale.ROOT);
        }
        return out;
    }

    private static void rejectTraversal(String path, String field) {
        // Backslashes become slashes first so Windows-style paths are checked too; a leading slash
        // is refused, and so is any ".." substring, which also rejects names such as "a..b".
        String normalized = path.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.contains("..")) {
            throw new IllegalArgumentException("Unsafe manifest " + field + ": " + path);
        }
    }

    private static String fileName(String path) {
        int slash = path.lastIndexOf('/');
        // With no slash the whole path is the name.
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * One file described by the manifest; chunkSha256 is null and chunks is 0 when the manifest
     * omits them.
     */
    public static final class Entry {
        public final String id;
        public final String role;
        public final String name;
        public final String path;
        public final String dest;
        public final long size;
        public final String sha256;
        public final int chunkSize;
        public final int chunks;
        public final String[] chunkSha256;
        public final boolean required;

        Entry(
                String id,
                String role,
                String name,
                String path,
                String dest,
                long size,
                String sha256,
                int chunkSize,
                int chunks,
                String[] chunkSha256,
                boolean required) {
            this.id = id;
            this.role = role;
            this.name = name;
            this.path = path;
            this.dest = dest;
            this.size = size;
            this.sha256 = sha256;
            this.chunkSize = chunkSize;
            this.chunks = chunks;
            this.chunkSha256 = chunkSha256;
            this.required = required;
        }

        public boolean isPackage() {
            // The role is compared exactly, so "Package" in the manifest does not count.
            return "package".equals(role);
        }
    }
}
