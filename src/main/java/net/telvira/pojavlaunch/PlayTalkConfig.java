package net.telvira.pojavlaunch;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** PlayTalk client configuration. */
public final class PlayTalkConfig {
    /**
     * Holds constants and static lookups only, so it is never instantiated.
     */
    private PlayTalkConfig() {}

    /**
     * Game server targets.
     * <p>
     * {@link #LOCAL} is the Android emulator's address of the host machine.
     */
    public enum ServerTarget {
        PRODUCTION("mc-production.example", 27078),
        STAGING("mc-staging.example", 31682),
        LOCAL("10.0.2.2", 25565);

        public final String host;
        public final int port;

        ServerTarget(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /** Minecraft version used inside the PlayTalk profile. */
    public static final String MINECRAFT_VERSION = "1.21.11";

    /** Profile name visible inside the launcher. */
    public static final String PROFILE_NAME = "PlayTalk";

    /** Fabric loader version installed into the Minecraft version directory. */
    public static final String FABRIC_LOADER_VERSION = "0.19.5";

    /** Launcher-visible version folder for the Fabric loader profile. */
    public static final String FABRIC_VERSION_ID =
            "fabric-loader-" + FABRIC_LOADER_VERSION + "-" + MINECRAFT_VERSION;

    /** Bump when the bundled mod JAR set changes. */
    public static final String BUNDLED_MODS_VERSION = "27";

    /** Required Fabric API jar. */
    public static final String[] REQUIRED_MOD_JARS = {
            "fabric-api-0.141.6+" + MINECRAFT_VERSION + ".jar"
    };

    /** Optional bundled mods with an in-app toggle. */
    public static final OptionalMod[] OPTIONAL_MODS = {
            new OptionalMod("title", "playtalk-title-0.2.10.jar", true),
            new OptionalMod("voicechat", "voicechat-fabric-" + MINECRAFT_VERSION + "-2.6.24.jar", true),
            new OptionalMod("xaero", "xaerominimap-fabric-" + MINECRAFT_VERSION + "-26.6.2.jar", true),

            // Performance pack
            new OptionalMod("lithium", "lithium-fabric-0.21.4+mc" + MINECRAFT_VERSION + ".jar", true),
            new OptionalMod("ferritecore", "ferritecore-8.2.0-fabric.jar", true),
            new OptionalMod("sodium", "sodium-fabric-0.8.14+mc" + MINECRAFT_VERSION + ".jar", true),
            new OptionalMod("immediatelyfast", "ImmediatelyFast-Fabric-1.14.3+" + MINECRAFT_VERSION + ".jar", true),
            new OptionalMod("entityculling", "entityculling-fabric-1.12.1-mc" + MINECRAFT_VERSION + ".jar", true),
            new OptionalMod("dynamicfps", "dynamic-fps-3.11.6+minecraft-" + MINECRAFT_VERSION + "-fabric.jar", true),

            // QoL pack
            new OptionalMod("jade", "Jade-" + MINECRAFT_VERSION + "-Fabric-21.1.6.jar", true),
            new OptionalMod("appleskin", "appleskin-fabric-mc" + MINECRAFT_VERSION + "-3.0.8.jar", true),
            new OptionalMod("chatheads", "chat_heads-1.3.2-fabric-" + MINECRAFT_VERSION + ".jar", true),
            new OptionalMod(
                    "rei",
                    "RoughlyEnoughItems-21.11.816-fabric.jar",
                    true,
                    new String[]{
                            "cloth-config-21.11.153-fabric.jar",
                            "architectury-19.0.1-fabric.jar"}),
            new OptionalMod(
                    "touchcontroller",
                    "TouchController-0.3.1-alpha17+fabric.jar",
                    true,
                    new String[]{"fabric-language-kotlin-1.14.2+kotlin.2.4.21.jar"}),

            // Requires Sodium.
            new OptionalMod(
                    "sodium-extra",
                    "sodium-extra-fabric-0.9.4+mc" + MINECRAFT_VERSION + ".jar",
                    false,
                    "sodium"),
            new OptionalMod(
                    "reeses",
                    "reeses-sodium-options-fabric-2.2.4+mc" + MINECRAFT_VERSION + ".jar",
                    false,
                    "sodium"),
            new OptionalMod("logicalzoom", "logical_zoom-0.0.34.jar", false),
    };

    /** Optional packs that default off. */
    public static final OptionalMod[] OPTIONAL_DEFAULT_OFF_MODS = optionalDefaultOffMods();

    /** All jars managed by the bundled profile (required + optional). */
    public static final String[] BUNDLED_MOD_JARS = buildBundledModJars();

    /** Name fragments of retired mod jars that are removed from the mods folder. */
    public static final String[] RETIRED_MOD_NAME_CONTAINS = {
            "modernfix",
    };

    /**
     * Declared after OPTIONAL_MODS, so that array is already filled when this static initializer
     * runs. Moving either field above OPTIONAL_MODS would make this loop see null. Keeps the order
     * of OPTIONAL_MODS; with the list above that is sodium-extra, reeses, logicalzoom.
     */
    private static OptionalMod[] optionalDefaultOffMods() {
        int count = 0;
        for (OptionalMod mod : OPTIONAL_MODS) {
            if (!mod.defaultEnabled) {
                count++;
            }
        }
        // Two passes are needed because the array size must be known first; an empty result is a
        // valid zero-length array.
        OptionalMod[] out = new OptionalMod[count];
        int i = 0;
        for (OptionalMod mod : OPTIONAL_MODS) {
            if (!mod.defaultEnabled) {
                out[i++] = mod;
            }
        }
        return out;
    }

    /**
     * Layout is every required jar, then each optional jar followed at once by its extra jars.
     * With the lists above: 1 required + 17 optional + 3 extras = 21 entries. Duplicate names are
     * not removed. The order matters because shouldRemoveModFromModsFolder stops at the first
     * family match.
     */
    private static String[] buildBundledModJars() {
        int totalExtras = 0;
        for (OptionalMod mod : OPTIONAL_MODS) {
            totalExtras += mod.extraJars.length;
        }
        // The size must count extras too, or the inner loop would run past the end of the array.
        String[] jars = new String[REQUIRED_MOD_JARS.length + OPTIONAL_MODS.length + totalExtras];
        System.arraycopy(REQUIRED_MOD_JARS, 0, jars, 0, REQUIRED_MOD_JARS.length);
        int idx = REQUIRED_MOD_JARS.length;
        for (OptionalMod mod : OPTIONAL_MODS) {
            jars[idx++] = mod.jar;
            for (String extra : mod.extraJars) {
                jars[idx++] = extra;
            }
        }
        return jars;
    }

    /**
     * Extracts the mod family prefix from a bundled jar file name, e.g.
     * {@code lithium-fabric-0.21.4+mc1.21.11.jar} → {@code lithium-fabric-}.
     */
    static String bundledModFamilyPrefix(String jarFileName) {
        // The prefix runs up to and including the first dash whose next character is a digit. For
        // example, "voicechat-fabric-1.21.11-2.6.24.jar" gives "voicechat-fabric-", and
        // "logical_zoom-0.0.34.jar" gives "logical_zoom-". The result is null when there is no
        // dot, the name starts with the dot, or no dash is followed by a digit.
        int dot = jarFileName.lastIndexOf('.');
        if (dot <= 0) return null;
        for (int i = 0; i < dot; i++) {
            if (jarFileName.charAt(i) == '-') {
                String afterDash = jarFileName.substring(i + 1, dot);
                // A dash just before the extension leaves afterDash empty, so it is skipped
                // instead of failing on charAt(0).
                if (!afterDash.isEmpty() && Character.isDigit(afterDash.charAt(0))) {
                    return jarFileName.substring(0, i + 1);
                }
            }
        }
        return null;
    }

    /** Jars that belong in the active managed profile (after optional toggles). */
    static Set<String> activeBundledModJarNames() {
        // Rebuilt on every call so it reflects the current toggle state. Required jars are always
        // included, whatever the toggles say.
        Set<String> active = new HashSet<>();
        for (String jar : REQUIRED_MOD_JARS) {
            active.add(jar);
        }
        for (OptionalMod mod : OPTIONAL_MODS) {
            if (PlayTalkOptionalMods.shouldInstall(mod)) {
                active.add(mod.jar);
                for (String extra : mod.extraJars) {
                    active.add(extra);
                }
            }
        }
        return active;
    }

    /**
     * True when {@code jarFileName} should be deleted from the managed profile.
     * <p>
     * This removes only known retired jars (see {@link #RETIRED_MOD_NAME_CONTAINS}),
     * disabled optional mods and stale copies of families this app manages. It
     * does not delete unknown third-party mods the user added by hand.
     */
    static boolean shouldRemoveModFromModsFolder(String jarFileName) {
        // Null or empty names are never deleted.
        if (jarFileName == null || jarFileName.isEmpty()) return false;

        Set<String> active = activeBundledModJarNames();
        // This check runs first, so a jar the profile wants is kept even if it contains a retired
        // fragment or shares a family with another jar.
        if (active.contains(jarFileName)) return false;

        // Uses Locale.ROOT so the lowercasing does not depend on the device language. Because the
        // comparison is against lowercased text, entries in RETIRED_MOD_NAME_CONTAINS must be
        // lowercase to match.
        String lower = jarFileName.toLowerCase(Locale.ROOT);
        for (String needle : RETIRED_MOD_NAME_CONTAINS) {
            if (lower.contains(needle)) {
                return true;
            }
        }

        // The first bundled jar whose family prefix matches decides the outcome, and the method
        // returns inside the loop.
        for (String bundled : BUNDLED_MOD_JARS) {
            String family = bundledModFamilyPrefix(bundled);
            if (family == null) continue;
            if (!lower.startsWith(family.toLowerCase(Locale.ROOT))) continue;

            // Required jars have no owner. For those, only other versions of the same family are
            // removed.
            OptionalMod owner = optionalModForJar(bundled);
            if (owner == null) {
                owner = optionalModForExtraJar(bundled);
            }
            // Every copy in a disabled mod's family is removed, including the exact bundled file
            // name.
            if (owner != null && !PlayTalkOptionalMods.shouldInstall(owner)) {
                return true;
            }
            // Same family under a different name means another version of a managed jar, so it is
            // removed.
            return !jarFileName.equals(bundled);
        }
        // No managed family matched, so this is a user-added mod and it is kept.
        return false;
    }

    @Nullable
    static OptionalMod optionalModForJar(String jarFileName) {
        // Exact, case-sensitive match; the first mod in OPTIONAL_MODS wins.
        for (OptionalMod mod : OPTIONAL_MODS) {
            if (mod.jar.equals(jarFileName)) {
                return mod;
            }
        }
        return null;
    }

    @Nullable
    static OptionalMod optionalModForExtraJar(String jarFileName) {
        // If several mods list the same extra jar, the first one in OPTIONAL_MODS is returned as
        // its owner.
        for (OptionalMod mod : OPTIONAL_MODS) {
            for (String extra : mod.extraJars) {
                if (extra.equals(jarFileName)) {
                    return mod;
                }
            }
        }
        return null;
    }

    @Nullable
    public static OptionalMod optionalMod(String id) {
        // Ids are compared case-sensitively, and an unknown id gives null.
        for (OptionalMod mod : OPTIONAL_MODS) {
            if (mod.id.equals(id)) {
                return mod;
            }
        }
        return null;
    }

    public static boolean hasOptionalMod(String id) {
        return optionalMod(id) != null;
    }

    /**
     * extraJars is never null after construction, while requiresModId is null when there is no
     * dependency.
     */
    public static final class OptionalMod {
        public final String id;
        public final String jar;
        public final boolean defaultEnabled;
        /** Optional mod id that must also be enabled. */
        public final String requiresModId;
        /** Extra jars installed together with this mod. */
        public final String[] extraJars;

        OptionalMod(String id, String jar, boolean defaultEnabled) {
            this(id, jar, defaultEnabled, null, new String[0]);
        }

        OptionalMod(String id, String jar, boolean defaultEnabled, String requiresModId) {
            this(id, jar, defaultEnabled, requiresModId, new String[0]);
        }

        OptionalMod(String id, String jar, boolean defaultEnabled, String[] extraJars) {
            this(id, jar, defaultEnabled, null, extraJars);
        }

        OptionalMod(
                String id,
                String jar,
                boolean defaultEnabled,
                String requiresModId,
                String[] extraJars) {
            this.id = id;
            this.jar = jar;
            this.defaultEnabled = defaultEnabled;
            this.requiresModId = requiresModId;
            // A null extras array becomes an empty array, so callers can loop over it without
            // checking for null. A non-null array is stored as given.
            this.extraJars = extraJars != null ? extraJars : new String[0];
        }

        /** Default-off single-jar helper. */
        OptionalMod(String id, String jar) {
            // Same as the three-argument form with defaultEnabled set to false.
            this(id, jar, false);
        }
    }

    /** Server target resolved by {@link PlayTalkServerConfig}. */
    public static ServerTarget serverTarget() {
        // Delegates to PlayTalkServerConfig, which decides which target is in effect.
        return PlayTalkServerConfig.resolvedTarget();
    }

    public static String resolvedServerHost() {
        return PlayTalkServerConfig.resolvedHost();
    }

    public static int resolvedServerPort() {
        return PlayTalkServerConfig.resolvedPort();
    }

    public static String resolvedServerAddress() {
        return PlayTalkServerConfig.resolvedAddress();
    }

    /** PlayTalk auth API gateway. */
    public static final String AUTH_API_BASE = "https://auth.example/api";

    /** Launcher login start endpoint path. */
    public static final String LAUNCHER_AUTH_START_PATH = "/v1/minecraft/launcher/auth/start";

    /** Exchanges a launcher auth code. */
    public static final String LAUNCHER_AUTH_EXCHANGE_PATH = "/v1/minecraft/launcher/auth/exchange";

    /** Launcher announcement feed path. */
    public static final String LAUNCHER_FEED_PATH = "/v1/announcements";

    /** Accepted mobile number format (Iranian mobile numbers). */
    public static final String AUTH_PHONE_REGEX = "^09\\d{9}$";

    /** Application id of the launcher. */
    public static final String GITHUB_RELEASES_APPLICATION_ID = "com.playtalk.launcher";

    /** PlayTalk auth API base URL. */
    public static String resolvedAuthApiBase() {
        return AUTH_API_BASE;
    }

    /** True if there is a default server to auto-open after login. */
    public static boolean isAutoConnectEnabled() {
        // Assumes the resolved host is never null; a null would throw here instead of returning
        // false. An empty host turns auto-connect off.
        return !resolvedServerHost().isEmpty();
    }

    /** Session plugin-channel namespace. */
    public static final String SESSION_CHANNEL_NAMESPACE = "playtalk";

    /** Session plugin-channel path. */
    public static final String SESSION_CHANNEL_PATH = "session";

    /** Fully-qualified channel id: namespace + ':' + path. */
    public static String sessionChannelId() {
        // Gives "playtalk:session".
        return SESSION_CHANNEL_NAMESPACE + ':' + SESSION_CHANNEL_PATH;
    }

    /** Session protocol version the launcher speaks. */
    public static final int SESSION_PROTOCOL = 1;

    /** Session file name. */
    public static final String SESSION_FILE = "playtalk_session.json";

    /** Server override file name. */
    public static final String SERVER_OVERRIDE_FILE = "playtalk_server.json";

    /** Skips downloads when the content is already installed. */
    public static final boolean SKIP_DOWNLOAD_WHEN_INSTALLED = true;

    /** Allows content downloads for local accounts. */
    public static final boolean ALLOW_LOCAL_ACCOUNT_DOWNLOADS = true;

    /** PlayTalk content manifest URL for the stable release channel. */
    public static String distributionManifestUrl() {
        // The channel segment is always "stable", which matches isBetaChannel() returning false.
        return "https://downloads.example/launcher/android/" + "stable" + "/manifest.json";
    }

    /** True when this artifact targets the beta payload channel. */
    public static boolean isBetaChannel() {
        return false;
    }
}
