/*
 * Decides whether a remote release is newer than the installed one. isUpdate compares positive
 * build codes first and falls back to compareSemver. compareSemver splits each version at its
 * first '-' or '+', compares the dot-separated numeric parts, and then orders any suffixes.
 * normalizeTagVersion strips a leading v from a release tag so the tag can be compared like a
 * version.
 */
package net.telvira.pojavlaunch;

/** Numeric update ordering: buildCode first, then semantic version. */
public final class PlayTalkUpdatePolicy {
    private PlayTalkUpdatePolicy() {
    }

    /** True when {@code remote} is newer than {@code local}. */
    public static boolean isUpdate(String remoteVersion, int remoteBuild, String localVersion, int localBuild) {
        // Build codes of 0 or less count as unknown; when both are known, remote 41 against local
        // 40 is an update whatever the version strings say.
        if (remoteBuild > 0 && localBuild > 0) {
            if (remoteBuild != localBuild) {
                return remoteBuild > localBuild;
            }
            return compareSemver(remoteVersion, localVersion) > 0;
        }
        // When only the remote has a build code it is treated as newer without comparing versions,
        // and when only the local one has a code the versions decide.
        if (remoteBuild > 0) {
            return true;
        }
        return compareSemver(remoteVersion, localVersion) > 0;
    }

    public static String normalizeTagVersion(String tagName) {
        if (tagName == null) {
            return "";
        }
        String trimmed = tagName.trim();
        // Removes only one leading v after trimming, so " v1.2" becomes "1.2".
        if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            return trimmed.substring(1);
        }
        return trimmed;
    }

    /** Negative when a &lt; b, zero when equal, positive when a &gt; b. */
    public static int compareSemver(String left, String right) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        int[] aPrerelease = splitPrerelease(a);
        int[] bPrerelease = splitPrerelease(b);
        int cmp = compareNumericCore(
                a.substring(0, aPrerelease[0]),
                b.substring(0, bPrerelease[0]));
        if (cmp != 0) {
            return cmp;
        }
        // splitPrerelease marks a missing suffix with -1, and a version without a suffix ranks
        // above the same core with one, so 1.2.0 beats 1.2.0-beta.
        boolean aHas = aPrerelease[1] >= 0;
        boolean bHas = bPrerelease[1] >= 0;
        if (!aHas && !bHas) {
            return 0;
        }
        if (!aHas) {
            return 1;
        }
        if (!bHas) {
            return -1;
        }
        // Each suffix starts at its separator and is compared as plain text, so "-beta.10" sorts
        // before "-beta.2".
        String aPre = a.substring(aPrerelease[1]);
        String bPre = b.substring(bPrerelease[1]);
        return aPre.compareToIgnoreCase(bPre);
    }

    /**
     * Returns {core end, suffix start}, both pointing at the first '-' or '+'; for example,
     * "1.4-beta" gives {3, 3}, and a version with no separator gives {length, -1}.
     */
    private static int[] splitPrerelease(String version) {
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (c == '-' || c == '+') {
                return new int[]{i, i};
            }
        }
        return new int[]{version.length(), -1};
    }

    private static int compareNumericCore(String a, String b) {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
        int len = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < len; i++) {
            int av = i < aParts.length ? parseIntSegment(aParts[i]) : 0;
            int bv = i < bParts.length ? parseIntSegment(bParts[i]) : 0;
            if (av != bv) {
                return av < bv ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseIntSegment(String part) {
        if (part == null || part.isEmpty()) {
            return 0;
        }
        int end = 0;
        // Only leading digits count, so "3rc1" reads as 3 and "rc" as 0; a digit run too large for
        // an int also becomes 0.
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
