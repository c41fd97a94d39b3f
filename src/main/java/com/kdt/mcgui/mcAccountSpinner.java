/*
 * Fills a dropdown with the .json file names in the accounts folder, sorted, and saves each pick
 * to PojavProfile as the current account. At construction it selects the saved current account.
 * While attached to a window it also hears login requests through ExtraCore, then reloads the list
 * and selects the named account.
 */
package com.kdt.mcgui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/**
 * Lists the saved accounts; picking one makes it current. Takes "mojang_login_todo" requests
 * ({name, ""} is a local account) while attached.
 */
public class mcAccountSpinner extends Spinner {
    private final List<String> mAccounts = new ArrayList<>();
    private final ArrayAdapter<String> mAdapter;

    /**
     * ExtraCore calls this on whichever thread set the value, so the work is posted to the UI
     * thread. The value must be a String[] holding the account name first, and reloading first
     * makes a just-saved account selectable.
     */
    private final ExtraCore.ExtraListener mLoginListener = (key, value) -> {
        String[] request = (String[]) value;
        Tools.runOnUiThread(() -> {
            reloadAccounts();
            selectAccountByName(request[0]);
        });
    };

    public mcAccountSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter is backed by mAccounts itself, so reloadAccounts edits its data in place and
        // then only needs notifyDataSetChanged.
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, mAccounts);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(mAdapter);
        reloadAccounts();
        selectAccountByName(PojavProfile.getCurrentProfileName());
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PojavProfile.setCurrentProfile(getContext(), mAccounts.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, because ExtraCore's static listener map would otherwise
        // keep referencing and updating this view after it leaves the screen.
        ExtraCore.addExtraListener("mojang_login_todo", mLoginListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        ExtraCore.removeExtraListener("mojang_login_todo", mLoginListener);
        super.onDetachedFromWindow();
    }

    public void selectAccountByName(String name) {
        // A name not in the list, null included, gives -1 and leaves the selection unchanged.
        int index = mAccounts.indexOf(name);
        if (index >= 0) setSelection(index);
    }

    private void reloadAccounts() {
        mAccounts.clear();
        // Without DIR_DATA, or when list() gives null for an unreadable folder, the list ends up
        // empty.
        String[] files = Tools.DIR_DATA == null ? null : MinecraftAccount.accountsDir().list();
        if (files != null) {
            for (String file : files) {
                // Strips the five-character .json suffix, so player1.json lists as player1; other
                // files are skipped.
                if (file.endsWith(".json")) mAccounts.add(file.substring(0, file.length() - 5));
            }
        }
        Collections.sort(mAccounts);
        mAdapter.notifyDataSetChanged();
    }
}
