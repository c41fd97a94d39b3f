package net.telvira.pojavlaunch;

import java.util.Map;

/** Mojang's version manifest, and the version JSON files that it points to. */
public class JMinecraftVersionList {
    public Version[] versions;

    public static class Version {
        public String id;
        public String url;
        public String sha1;
        public String inheritsFrom;
        public String assets;
        public AssetIndex assetIndex;
        public Map<String, Artifact> downloads;
        public Library[] libraries;
    }

    public static class Artifact {
        public String path;
        public String url;
        public String sha1;
        public long size;
    }

    public static class AssetIndex extends Artifact {
        public String id;
    }

    /** Mojang's entries carry downloads.artifact; Fabric's carry a Maven name and repository url. */
    public static class Library {
        public String name;
        public String url;
        public String sha1;
        public long size;
        public LibraryDownloads downloads;
    }

    public static class LibraryDownloads {
        public Artifact artifact;
    }
}
