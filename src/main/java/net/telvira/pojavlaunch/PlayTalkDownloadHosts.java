package net.telvira.pojavlaunch;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Routes Minecraft artifact downloads through the download cache proxy.
 * Admin and auth hosts (admin site, Microsoft, Minecraft services) always use direct URLs.
 */
public final class PlayTalkDownloadHosts {
    private static final String TAG = "PlayTalkDownloadHosts";
    /**
     * A synchronized set, so concurrent add calls stay consistent. add returns true only for the
     * first caller per host, which is what limits the log line to once per host.
     */
    private static final Set<String> LOGGED_HOSTS =
            Collections.synchronizedSet(new HashSet<>());

    public static final String PUBLIC_HOST = "cache.downloads.example";
    public static final String PUBLIC_ORIGIN = "https://" + PUBLIC_HOST;
    /**
     * Ends with a slash, because rewrite appends the lowercased host and then the path (which
     * starts with "/") directly.
     */
    public static final String CACHE_PREFIX = PUBLIC_ORIGIN + "/cache/v1/";

    /** Hosts whose downloads are proxied through the cache. */
    private static final Set<String> ARTIFACT_HOSTS = artifactHosts();

    private PlayTalkDownloadHosts() {}

    public static String rewrite(String url) {
        if (url == null || url.isEmpty()) return url;
        URL parsed;
        try {
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            return url;
        }
        String host = parsed.getHost();
        // A URL with no host component falls through to the set lookup and is returned unchanged.
        if (host == null) return url;
        // Lowercased so that "Libraries.Minecraft.NET" matches the lowercase entries in
        // ARTIFACT_HOSTS.
        host = host.toLowerCase(Locale.ROOT);
        // URLs that already point at the cache host are returned as they are, so rewriting twice
        // never nests the prefix.
        if (host.equals(PUBLIC_HOST)) return url;
        // Auth hosts are checked before the artifact set, so they stay direct even if one of them
        // were also listed there.
        if (isAuthHost(host)) return url;
        if (!ARTIFACT_HOSTS.contains(host)) return url;

        String path = parsed.getPath() == null ? "" : parsed.getPath();
        // An empty query is dropped, so "a.jar?" yields ".../a.jar" with no trailing "?".
        if (parsed.getQuery() != null && !parsed.getQuery().isEmpty()) {
            path += "?" + parsed.getQuery();
        }

        if (LOGGED_HOSTS.add(host)) {
            PlayTalkLog.info(TAG, "event=url_rewritten host=" + host
                    + " cacheHost=" + PUBLIC_HOST);
        }
        return CACHE_PREFIX + host + path;
    }

    /**
     * Uses the same case-insensitive lookup as rewrite, but does not apply the auth-host
     * exclusion.
     */
    static boolean isArtifactHost(String host) {
        if (host == null) return false;
        return ARTIFACT_HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    private static boolean isAuthHost(String host) {
        // Each endsWith check covers any subdomain, but the bare domain needs its own equals
        // check, because "school-portal.example" does not end with ".school-portal.example".
        return host.equals("admin.school-portal.example")
                || host.endsWith(".school-portal.example")
                || host.equals("school-portal.example")
                || host.equals("login.live.com")
                || host.equals("user.auth.xboxlive.com")
                || host.equals("xsts.auth.xboxlive.com")
                || host.equals("api.minecraftservices.com")
                || host.endsWith(".game-portal.example")
                || host.equals("game-portal.example");
    }

    /**
     * Built once at class initialization and never modified afterwards. Any duplicate entry in the
     * array collapses into a single set member.
     */
    private static Set<String> artifactHosts() {
        String[] hosts = {
                "piston-meta.mojang.com",
                "piston-data.mojang.com",
                "launchermeta.mojang.com",
                "libraries.minecraft.net",
                "resources.download.minecraft.net",
                "files.minecraftforge.net",
                "maven.minecraftforge.net",
                "maven.neoforged.net",
                "repo1.maven.org",
                "repo.maven.apache.org",
                "meta.fabricmc.net",
                "maven.fabricmc.net",
                "meta.quiltmc.org",
                "maven.quiltmc.org",
                "bmclapi2.bangbang93.com",
                "github.com",
                "api.github.com",
                "objects.githubusercontent.com",
                "release-assets.githubusercontent.com",
                "github-releases.githubusercontent.com",
                "edge.forgecdn.net",
                "mediafilez.forgecdn.net",
                "media.forgecdn.net",
                "api.curseforge.com",
                "api.modrinth.com",
                "cdn.modrinth.com",
                "staging-api.modrinth.com",
                "optifine.net",
                "downloads.betterthanadventure.net",
                "mc-heads.net",
                "textures.minecraft.net",
        };
        HashSet<String> set = new HashSet<>();
        Collections.addAll(set, hosts);
        return set;
    }
}
