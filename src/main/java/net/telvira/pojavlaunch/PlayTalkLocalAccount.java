/*
 * Creates or reuses a stored offline account for a username and makes it the launcher's current
 * account. ensureLocalAccount saves the account, posts a login request through ExtraCore, selects
 * the name in the account spinner when the context is an activity, and then sets the current
 * profile.
 */
package net.telvira.pojavlaunch;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.kdt.mcgui.mcAccountSpinner;

import java.io.IOException;

import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/** Minimal local account creation and launcher account selection. */
public final class PlayTalkLocalAccount {
    private static final String TAG = "PlayTalkLocalAccount";
    private PlayTalkLocalAccount() {}

    /**
     * Returns false for a null or empty name, or when saving throws; after a failed save, none of
     * the later steps run, so the selection and profile stay as they were.
     */
    public static boolean ensureLocalAccount(Context context, String username) {
        if (username == null || username.isEmpty()) return false;
        try {
            MinecraftAccount account = MinecraftAccount.load(username);
            if (account == null) {
                account = new MinecraftAccount();
                account.username = username;
                account.accessToken = "0";
                account.clientToken = "0";
                account.save();
            } else if (!username.equals(account.username)) {
                account.username = username;
                account.save();
            }
            ExtraCore.setValue("mojang_login_todo", new String[]{username, ""});
            trySelectAccountSpinner(context, username);
            PojavProfile.setCurrentProfile(context, username);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save local account for " + username, e);
            return false;
        }
    }

    public static void trySelectAccountSpinner(Context context, String username) {
        // Non-activity contexts, such as an application context, skip the selection without error.
        if (!(context instanceof Activity)) return;
        View view = ((Activity) context).findViewById(R.id.account_spinner);
        if (view instanceof mcAccountSpinner) {
            ((mcAccountSpinner) view).selectAccountByName(username);
        }
    }
}
