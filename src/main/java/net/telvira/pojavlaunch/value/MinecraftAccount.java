package net.telvira.pojavlaunch.value;

import java.io.File;
import java.io.IOException;

import net.telvira.pojavlaunch.Tools;

/** A game account, kept as accounts/&lt;username&gt;.json in the launcher's data folder. */
public class MinecraftAccount {
    public String username;
    public String accessToken;
    public String clientToken;

    public static File accountsDir() {
        return new File(Tools.DIR_DATA, "accounts");
    }

    public void save() throws IOException {
        Tools.write(new File(accountsDir(), username + ".json").getAbsolutePath(),
                Tools.GLOBAL_GSON.toJson(this));
    }

    /** Null when no such account is saved or its file can't be read. */
    public static MinecraftAccount load(String name) {
        File file = new File(accountsDir(), name + ".json");
        if (!file.isFile()) return null;
        try {
            return Tools.GLOBAL_GSON.fromJson(Tools.read(file.getAbsolutePath()), MinecraftAccount.class);
        } catch (Exception e) {
            return null;
        }
    }
}
