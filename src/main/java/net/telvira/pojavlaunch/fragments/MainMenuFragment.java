/*
 * Runs the launcher home screen as a Fragment: a phone and password login panel until a session
 * exists, then a signed-in shell with home, shop and settings panels, a scrolling events ticker,
 * Play, and update, RAM and optional-mod controls. onViewCreated binds views, restores the stored
 * session, wires handlers, then starts the prefetch check, a background session refresh, the feed
 * load and any pending deep-link code. Network calls run on PojavApplication.sExecutorService and
 * return through Tools.runOnUiThread, where handlers check isAdded before touching views. The
 * shared flags mSavedSession, mSigningIn, mPlayBlockedByPrefetch and mDownloadUiActive decide
 * which buttons are enabled and which progress text shows. Play refreshes the session, writes game
 * files and a local account, waits for PlayTalkPrefetch, then sets "launch_game" in ExtraCore.
 */
package net.telvira.pojavlaunch.fragments;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import net.telvira.pojavlaunch.BuildConfig;
import net.telvira.pojavlaunch.PlayTalkAuth;
import net.telvira.pojavlaunch.PlayTalkAuth.AuthException;
import net.telvira.pojavlaunch.PlayTalkAuth.FeedItem;
import net.telvira.pojavlaunch.PlayTalkAuth.Session;
import net.telvira.pojavlaunch.PlayTalkBackground;
import net.telvira.pojavlaunch.PlayTalkChunkDownloader;
import net.telvira.pojavlaunch.PlayTalkConfig;
import net.telvira.pojavlaunch.PlayTalkDeepLink;
import net.telvira.pojavlaunch.PlayTalkDownloadProgress;
import net.telvira.pojavlaunch.PlayTalkFamilies;
import net.telvira.pojavlaunch.PlayTalkGameCache;
import net.telvira.pojavlaunch.PlayTalkJoinSession;
import net.telvira.pojavlaunch.PlayTalkLauncherAuth;
import net.telvira.pojavlaunch.PlayTalkLauncherUpdate;
import net.telvira.pojavlaunch.PlayTalkLauncherVersion;
import net.telvira.pojavlaunch.PlayTalkLocalAccount;
import net.telvira.pojavlaunch.PlayTalkOptionalMods;
import net.telvira.pojavlaunch.PlayTalkPrefetch;
import net.telvira.pojavlaunch.PlayTalkServerConfig;
import net.telvira.pojavlaunch.PlayTalkShopCatalog;
import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.errorreport.PlayTalkErrorReporter;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * Launcher home: phone login, Play with download progress,
 * PlayTalk shell (feed ticker, shop, settings; version picker on nav).
 */
public class MainMenuFragment extends Fragment {
    public static final String TAG = "MainMenuFragment";
    /**
     * Holds the normalized phone from the latest login attempt; it prefills the phone field and is
     * the phone saved with the session on refresh and launch, with the session's own phone as the
     * fallback when the key is absent.
     */
    public static final String PREF_KEY_PHONE_NUMBER = "playtalk_phone_number";
    public static final String PREF_KEY_AUTH_TOKEN = "playtalk_auth_token";
    public static final String PREF_KEY_SITE_NAME = "playtalk_site_name";

    /**
     * Compiled once from the configured regex and applied with matches(), so the whole normalized
     * phone string must fit the pattern, not just a part of it.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(PlayTalkConfig.AUTH_PHONE_REGEX);
    /**
     * Top-level panel ids used by showTab; the chosen one is kept in mTab so applySignedInUi can
     * show the same panel again after the session changes.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_SHOP = 1;
    private static final int TAB_SETTINGS = 2;
    /**
     * Settings sub-tab ids handled by showSettingsTab; a value it does not recognise falls through
     * to the Minecraft text in its switch.
     */
    private static final int SET_MC = 0;
    private static final int SET_MODS = 1;
    private static final int SET_JAVA = 2;
    private static final int SET_LAUNCHER = 3;
    private static final int SET_ABOUT = 4;
    /**
     * The RAM seek bar works in steps: progress p means RAM_MIN_MB + p * RAM_STEP_MB, so progress
     * 6 gives 256 + 768 = 1024 MB.
     */
    private static final int RAM_MIN_MB = 256;
    private static final int RAM_STEP_MB = 128;
    /**
     * Placed between feed items and between the two copies of the ticker text; its measured width
     * is part of the distance one scroll pass covers.
     */
    private static final String TICKER_SEP = "    ●    ";

    /**
     * The login panel and the signed-in shell are shown one at a time, switched by applySignedInUi
     * according to whether mSavedSession is set.
     */
    private View mLoginPanel;
    private View mSignedInShell;
    private EditText mPhoneInput;
    private EditText mPasswordInput;
    private Button mLoginButton;
    private TextView mSignedInLabel;
    private ImageButton mSignOutButton;
    /**
     * Enabled and dimmed only through setPlayEnabled, which also takes the prefetch block into
     * account.
     */
    private View mPlayButton;
    /**
     * Shared by the sign-in message, the prefetch message and the detail line from download
     * progress, so whichever path writes last decides the text.
     */
    private TextView mPrefetchStatus;
    private ProgressBar mPrefetchBar;
    /**
     * Container around the status text and progress bar; shown while signing in, prefetching or
     * downloading, hidden by hidePrefetchStatus.
     */
    private View mLaunchProgress;

    private TextView mNavHome;
    private TextView mNavShop;
    private TextView mNavSettings;
    private View mPanelHome;
    private View mPanelShop;
    private View mPanelSettings;
    private TextView mFeedTicker;
    /**
     * Its measured width decides whether the ticker scrolls or stays still and centred.
     */
    private FrameLayout mFeedTickerViewport;
    private View mFeedRefresh;

    private TextView mShopCatSkins;
    private TextView mShopCatArmor;
    private TextView mShopCatWeapons;
    private TextView mShopFeaturedIcon;
    private TextView mShopFeaturedName;
    private TextView mShopFeaturedPrice;
    private Button mShopFeaturedAdd;
    private LinearLayout mShopItems;

    private TextView mSetTabMc;
    private TextView mSetTabMods;
    private TextView mSetTabJava;
    private TextView mSetTabLauncher;
    private TextView mSetTabAbout;
    private TextView mSettingsTitle;
    private TextView mSettingsBody;
    private TextView mSettingsServerAddress;
    private View mModsOptsRow;
    private CheckBox mOptTitle;
    private CheckBox mOptVoicechat;
    private CheckBox mOptXaero;
    private CheckBox mOptModernfix;
    private CheckBox mOptLithium;
    private CheckBox mOptFerritecore;
    private CheckBox mOptSodium;
    private CheckBox mOptImmediatelyfast;
    private CheckBox mOptEntityculling;
    private CheckBox mOptDynamicfps;
    private CheckBox mOptJade;
    private CheckBox mOptAppleskin;
    private CheckBox mOptChatheads;
    private CheckBox mOptRei;
    private CheckBox mOptTouchcontroller;
    private CheckBox mOptSodiumExtra;
    private CheckBox mOptReeses;
    private CheckBox mOptLogicalzoom;
    private CheckBox mAutoErrorReports;
    private Button mClearGameCache;
    private View mRamRow;
    private TextView mRamLabel;
    private SeekBar mRamSeek;
    private View mAboutUpdateRow;
    private Button mCheckForUpdates;
    private ProgressBar mUpdateProgress;
    /**
     * True from the start of a manual update check until the check ends, the download completes or
     * the download fails; it blocks a second check and stops bindAboutUpdateUi from resetting the
     * button while a download shows its percentage.
     */
    private boolean mUpdateBusy;
    /**
     * Release whose APK download was started by the latest manual check.
     */
    private PlayTalkLauncherUpdate.ReleaseInfo mPendingUpdate;

    /**
     * Running ticker animation, or null; every new start and every status message cancels the
     * previous one first.
     */
    private ValueAnimator mTickerAnimator;

    /**
     * A non-null session means signed in; it is loaded from preferences at view creation, replaced
     * after login, refresh or launch, and set back to null on sign-out or when the server rejects
     * the stored session.
     */
    private Session mSavedSession;
    /**
     * True while a login, code exchange or launch is in flight; prefetch and download callbacks
     * check it so they do not re-enable buttons or overwrite the signing-in status mid-request.
     */
    private boolean mSigningIn;
    /**
     * While true, setPlayEnabled keeps Play disabled even when asked to enable it; the login
     * button is not affected.
     */
    private boolean mPlayBlockedByPrefetch;
    /**
     * Set while the download-progress callback is reporting; showPrefetchStatus returns early in
     * that state so the generic prefetch text does not replace the download detail.
     */
    private boolean mDownloadUiActive;
    private int mTab = TAB_HOME;
    private int mSettingsTab = SET_MC;
    private String mShopCategory = PlayTalkShopCatalog.SKINS;

    /**
     * Created once per view in bindDownloadProgressUi and released in onDestroyView so its
     * callback stops reaching this fragment.
     */
    private PlayTalkDownloadProgress mDownloadProgress;

    /**
     * Passing the layout id lets the Fragment base class inflate fragment_launcher, which
     * onViewCreated then binds.
     */
    public MainMenuFragment() {
        super(R.layout.fragment_launcher);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Must come first: every later step reads the view fields this fills.
        bindViews(view);

        TextView versionLabel = view.findViewById(R.id.playtalk_launcher_version);
        if (versionLabel != null) {
            versionLabel.setText(PlayTalkLauncherVersion.label());
        }

        PlayTalkBackground.apply(requireContext(),
                view.findViewById(R.id.playtalk_wallpaper_poster),
                view.findViewById(R.id.playtalk_wallpaper));

        // Returns the session stored by savePrefs, or null when nobody is signed in;
        // applySignedInUi below uses this to choose between login panel and shell.
        mSavedSession = PlayTalkJoinSession.loadPrefs(LauncherPreferences.DEFAULT_PREF);
        String phone = LauncherPreferences.DEFAULT_PREF.getString(PREF_KEY_PHONE_NUMBER, "");
        // Prefills the phone from the last attempt; the password is never stored and is always
        // typed again.
        if (mPhoneInput != null && !TextUtils.isEmpty(phone)) mPhoneInput.setText(phone);

        if (mLoginButton != null) mLoginButton.setOnClickListener(v -> onLoginClicked());
        if (mSignOutButton != null) mSignOutButton.setOnClickListener(v -> signOut());
        if (mPlayButton != null) mPlayButton.setOnClickListener(v -> onPlayClicked());

        if (mNavHome != null) mNavHome.setOnClickListener(v -> showTab(TAB_HOME));
        if (mNavShop != null) mNavShop.setOnClickListener(v -> showTab(TAB_SHOP));
        if (mNavSettings != null) mNavSettings.setOnClickListener(v -> showTab(TAB_SETTINGS));
        // The support nav item is always shown here and relabelled to open the versions list.
        TextView support = view.findViewById(R.id.playtalk_nav_support);
        if (support != null) {
            support.setVisibility(View.VISIBLE);
            support.setText(R.string.playtalk_nav_versions);
            support.setOnClickListener(v -> showVersionsPicker());
        }

        if (mFeedRefresh != null) mFeedRefresh.setOnClickListener(v -> loadEventsFeed());

        if (mShopCatSkins != null) mShopCatSkins.setOnClickListener(v -> renderShop(PlayTalkShopCatalog.SKINS));
        if (mShopCatArmor != null) mShopCatArmor.setOnClickListener(v -> renderShop(PlayTalkShopCatalog.ARMOR));
        if (mShopCatWeapons != null) mShopCatWeapons.setOnClickListener(v -> renderShop(PlayTalkShopCatalog.WEAPONS));
        if (mShopFeaturedAdd != null) mShopFeaturedAdd.setOnClickListener(v -> toastShopStub());

        if (mSetTabMc != null) mSetTabMc.setOnClickListener(v -> showSettingsTab(SET_MC));
        if (mSetTabMods != null) mSetTabMods.setOnClickListener(v -> showSettingsTab(SET_MODS));
        if (mSetTabJava != null) mSetTabJava.setOnClickListener(v -> showSettingsTab(SET_JAVA));
        if (mSetTabLauncher != null) mSetTabLauncher.setOnClickListener(v -> showSettingsTab(SET_LAUNCHER));
        if (mSetTabAbout != null) mSetTabAbout.setOnClickListener(v -> showSettingsTab(SET_ABOUT));

        Button settingsDone = view.findViewById(R.id.playtalk_settings_done);
        if (settingsDone != null) settingsDone.setOnClickListener(v -> showTab(TAB_HOME));
        // Sets the checkboxes from stored state before any tab is shown; showSettingsTab binds
        // them again whenever the Mods tab opens.
        bindOptionalModCheckboxes();

        bindDownloadProgressUi();

        // Only user drags are saved, because bindRamSeek sets progress in code and then calls
        // applyRamProgress itself.
        if (mRamSeek != null) {
            mRamSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) applyRamProgress(progress);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        // Runs before the first renderShop and showSettingsTab so the right panel is visible; when
        // signed in it also re-shows mTab and starts a feed load.
        applySignedInUi();
        renderShop(PlayTalkShopCatalog.SKINS);
        showSettingsTab(SET_MC);
        // Quiet check at view creation; the callback shows a toast only when the result is
        // UPDATE_AVAILABLE with a release and the fragment is still attached.
        PlayTalkLauncherUpdate.maybeSilentCheck(requireContext(), (result, release) -> {
            if (!isAdded() || result != PlayTalkLauncherUpdate.Result.UPDATE_AVAILABLE || release == null) {
                return;
            }
            Toast.makeText(requireContext(),
                    getString(R.string.playtalk_update_available, release.version), Toast.LENGTH_LONG).show();
        });

        // Also called from onResume, so the Play and status state is brought up to date whenever
        // the screen returns.
        startPrefetchIfNeeded();
        refreshSavedSessionInBackground();
        if (mSavedSession != null) loadEventsFeed();
        // A code delivered through a deep link before this view existed is picked up here and
        // exchanged like one passed in directly.
        String pendingAuth = PlayTalkDeepLink.takePendingAuthCode();
        if (!TextUtils.isEmpty(pendingAuth)) handleLauncherAuthCode(pendingAuth);
    }

    /**
     * Signs in with a one-time code from the launcher deep link instead of phone and password. It
     * returns without effect when detached, when the code is empty, or while another sign-in is
     * running, so one request runs at a time. The exchange runs on the executor; success goes to
     * onSiteLoginSuccess with the phone from the returned session, a server rejection is turned
     * into text by messageForAuthError, and any other exception shows the generic handoff failure.
     */
    public void handleLauncherAuthCode(@Nullable String code) {
        if (!isAdded() || TextUtils.isEmpty(code) || mSigningIn) return;
        mSigningIn = true;
        setPlayEnabled(false);
        if (mPrefetchStatus != null) {
            mPrefetchStatus.setText(R.string.playtalk_signing_in);
            if (mLaunchProgress != null) mLaunchProgress.setVisibility(View.VISIBLE);
            mPrefetchStatus.setVisibility(View.VISIBLE);
        }
        // Trimmed so whitespace picked up around a pasted or linked code is not sent; the
        // application context is captured so the background task does not hold the Activity.
        final String handoffCode = code.trim();
        final android.content.Context appCtx = requireContext().getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> {
            try {
                Session session = PlayTalkAuth.exchangeLauncherCode(appCtx, handoffCode);
                Tools.runOnUiThread(() -> onSiteLoginSuccess(session, session.phone));
            } catch (AuthException e) {
                Log.w(TAG, "Steach launcher handoff rejected", e);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    onSiteLoginFailed(messageForAuthError(e));
                });
            } catch (Exception e) {
                Log.e(TAG, "Steach launcher handoff failed", e);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    onSiteLoginFailed(getString(R.string.playtalk_launcher_handoff_failed));
                });
            }
        });
    }

    /**
     * Each lookup returns null when the layout lacks that id, which is why the rest of the class
     * checks these fields for null before using them.
     */
    private void bindViews(@NonNull View view) {
        mLoginPanel = view.findViewById(R.id.playtalk_login_panel);
        mSignedInShell = view.findViewById(R.id.playtalk_signed_in_shell);
        mPhoneInput = view.findViewById(R.id.phone_number_input);
        mPasswordInput = view.findViewById(R.id.password_input);
        mLoginButton = view.findViewById(R.id.playtalk_login_button);
        mSignedInLabel = view.findViewById(R.id.playtalk_signed_in);
        mSignOutButton = view.findViewById(R.id.playtalk_sign_out);
        mPlayButton = view.findViewById(R.id.play_button);
        mPrefetchStatus = view.findViewById(R.id.playtalk_prefetch_status);
        mPrefetchBar = view.findViewById(R.id.playtalk_prefetch_bar);
        mLaunchProgress = view.findViewById(R.id.playtalk_launch_progress);

        mNavHome = view.findViewById(R.id.playtalk_nav_home);
        mNavShop = view.findViewById(R.id.playtalk_nav_shop);
        mNavSettings = view.findViewById(R.id.playtalk_nav_settings);
        mPanelHome = view.findViewById(R.id.playtalk_panel_home);
        mPanelShop = view.findViewById(R.id.playtalk_panel_shop);
        mPanelSettings = view.findViewById(R.id.playtalk_panel_settings);
        mFeedTicker = view.findViewById(R.id.playtalk_feed_ticker);
        mFeedTickerViewport = view.findViewById(R.id.playtalk_feed_ticker_viewport);
        mFeedRefresh = view.findViewById(R.id.playtalk_feed_refresh);

        mShopCatSkins = view.findViewById(R.id.playtalk_shop_cat_skins);
        mShopCatArmor = view.findViewById(R.id.playtalk_shop_cat_armor);
        mShopCatWeapons = view.findViewById(R.id.playtalk_shop_cat_weapons);
        mShopFeaturedIcon = view.findViewById(R.id.playtalk_shop_featured_icon);
        mShopFeaturedName = view.findViewById(R.id.playtalk_shop_featured_name);
        mShopFeaturedPrice = view.findViewById(R.id.playtalk_shop_featured_price);
        mShopFeaturedAdd = view.findViewById(R.id.playtalk_shop_featured_add);
        mShopItems = view.findViewById(R.id.playtalk_shop_items);

        mSetTabMc = view.findViewById(R.id.playtalk_set_tab_minecraft);
        mSetTabMods = view.findViewById(R.id.playtalk_set_tab_mods);
        mSetTabJava = view.findViewById(R.id.playtalk_set_tab_java);
        mSetTabLauncher = view.findViewById(R.id.playtalk_set_tab_launcher);
        mSetTabAbout = view.findViewById(R.id.playtalk_set_tab_about);
        mSettingsTitle = view.findViewById(R.id.playtalk_settings_title);
        mSettingsBody = view.findViewById(R.id.playtalk_settings_body);
        mSettingsServerAddress = view.findViewById(R.id.playtalk_settings_server_address);
        mModsOptsRow = view.findViewById(R.id.playtalk_settings_mods_opts);
        mOptTitle = view.findViewById(R.id.playtalk_opt_title);
        mOptVoicechat = view.findViewById(R.id.playtalk_opt_voicechat);
        mOptXaero = view.findViewById(R.id.playtalk_opt_xaero);
        mOptModernfix = view.findViewById(R.id.playtalk_opt_modernfix);
        mOptLithium = view.findViewById(R.id.playtalk_opt_lithium);
        mOptFerritecore = view.findViewById(R.id.playtalk_opt_ferritecore);
        mOptSodium = view.findViewById(R.id.playtalk_opt_sodium);
        mOptImmediatelyfast = view.findViewById(R.id.playtalk_opt_immediatelyfast);
        mOptEntityculling = view.findViewById(R.id.playtalk_opt_entityculling);
        mOptDynamicfps = view.findViewById(R.id.playtalk_opt_dynamicfps);
        mOptJade = view.findViewById(R.id.playtalk_opt_jade);
        mOptAppleskin = view.findViewById(R.id.playtalk_opt_appleskin);
        mOptChatheads = view.findViewById(R.id.playtalk_opt_chatheads);
        mOptRei = view.findViewById(R.id.playtalk_opt_rei);
        mOptTouchcontroller = view.findViewById(R.id.playtalk_opt_touchcontroller);
        mOptSodiumExtra = view.findViewById(R.id.playtalk_opt_sodium_extra);
        mOptReeses = view.findViewById(R.id.playtalk_opt_reeses);
        mOptLogicalzoom = view.findViewById(R.id.playtalk_opt_logicalzoom);
        mAutoErrorReports = view.findViewById(R.id.playtalk_auto_error_reports);
        mClearGameCache = view.findViewById(R.id.playtalk_clear_game_cache);
        mRamRow = view.findViewById(R.id.playtalk_settings_ram_row);
        mRamLabel = view.findViewById(R.id.playtalk_settings_ram_label);
        mRamSeek = view.findViewById(R.id.playtalk_settings_ram);
        mAboutUpdateRow = view.findViewById(R.id.playtalk_settings_about_update_row);
        mCheckForUpdates = view.findViewById(R.id.playtalk_check_for_updates);
        mUpdateProgress = view.findViewById(R.id.playtalk_update_progress);
    }

    /**
     * Swaps between login panel and shell from mSavedSession alone. The label prefers the
     * Minecraft username and falls back to the site name when the username is empty. Once signed
     * in it clears the password field, re-shows the remembered tab and reloads the feed, so every
     * call with a session starts another feed request.
     */
    private void applySignedInUi() {
        boolean signedIn = mSavedSession != null;
        if (mLoginPanel != null) mLoginPanel.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        if (mSignedInShell != null) mSignedInShell.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn && mSignedInLabel != null) {
            String label = TextUtils.isEmpty(mSavedSession.minecraftUsername)
                    ? mSavedSession.siteName : mSavedSession.minecraftUsername;
            mSignedInLabel.setText(label);
        }
        if (signedIn && mPasswordInput != null) mPasswordInput.setText("");
        if (signedIn) {
            showTab(mTab);
            loadEventsFeed();
        }
    }

    /**
     * Lists each family as "title — subtitle". If the catalogue cannot be parsed, the Minecraft
     * version is appended instead.
     */
    private void showVersionsPicker() {
        // A missing "families" array, an entry without "title", or a failed load lands in the
        // catch; lines appended before the failure stay and the Minecraft version is added after
        // them. The final trim removes the trailing newline from the last entry.
        org.json.JSONObject catalog = PlayTalkFamilies.load(requireContext());
        StringBuilder sb = new StringBuilder();
        try {
            org.json.JSONArray families = catalog.getJSONArray("families");
            for (int i = 0; i < families.length(); i++) {
                org.json.JSONObject fam = families.getJSONObject(i);
                sb.append(fam.getString("title")).append(" — ").append(fam.optString("subtitle", "")).append('\n');
            }
        } catch (Exception e) {
            sb.append(PlayTalkConfig.MINECRAFT_VERSION);
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.playtalk_nav_versions)
                .setMessage(sb.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Stores the tab, styles the three nav items and shows just the matching panel; opening
     * Settings also re-runs showSettingsTab so its sub-tab rows and values are current.
     */
    private void showTab(int tab) {
        mTab = tab;
        styleNav(mNavHome, tab == TAB_HOME);
        styleNav(mNavShop, tab == TAB_SHOP);
        styleNav(mNavSettings, tab == TAB_SETTINGS);
        if (mPanelHome != null) mPanelHome.setVisibility(tab == TAB_HOME ? View.VISIBLE : View.GONE);
        if (mPanelShop != null) mPanelShop.setVisibility(tab == TAB_SHOP ? View.VISIBLE : View.GONE);
        if (mPanelSettings != null) {
            mPanelSettings.setVisibility(tab == TAB_SETTINGS ? View.VISIBLE : View.GONE);
        }
        if (tab == TAB_SETTINGS) showSettingsTab(mSettingsTab);
    }

    /**
     * The active item gets the active background, full text colour and bold type; inactive ones
     * get the dim colour and normal weight.
     */
    private void styleNav(@Nullable TextView nav, boolean active) {
        if (nav == null) return;
        nav.setBackgroundResource(active ? R.drawable.bg_pt_nav_active : R.drawable.bg_pt_nav_inactive);
        nav.setTextColor(requireContext().getResources().getColor(active ? R.color.pt_text : R.color.pt_text_dim));
        nav.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Shows only the rows of the chosen sub-tab: RAM for Java, the checkbox list for Mods, server
     * address, error-report toggle and cache button for Launcher, and the update row for About.
     * Visibility is set before the early return, so rows switch even when the title or body view
     * is absent. Each case then rebinds its controls so they show current stored values rather
     * than what was shown before.
     */
    private void showSettingsTab(int tab) {
        mSettingsTab = tab;
        styleChip(mSetTabMc, tab == SET_MC);
        styleChip(mSetTabMods, tab == SET_MODS);
        styleChip(mSetTabJava, tab == SET_JAVA);
        styleChip(mSetTabLauncher, tab == SET_LAUNCHER);
        styleChip(mSetTabAbout, tab == SET_ABOUT);
        if (mRamRow != null) mRamRow.setVisibility(tab == SET_JAVA ? View.VISIBLE : View.GONE);
        if (mModsOptsRow != null) mModsOptsRow.setVisibility(tab == SET_MODS ? View.VISIBLE : View.GONE);
        if (mSettingsServerAddress != null) {
            mSettingsServerAddress.setVisibility(tab == SET_LAUNCHER ? View.VISIBLE : View.GONE);
        }
        if (mAutoErrorReports != null) {
            mAutoErrorReports.setVisibility(tab == SET_LAUNCHER ? View.VISIBLE : View.GONE);
        }
        if (mClearGameCache != null) {
            mClearGameCache.setVisibility(tab == SET_LAUNCHER ? View.VISIBLE : View.GONE);
        }
        if (mAboutUpdateRow != null) {
            mAboutUpdateRow.setVisibility(tab == SET_ABOUT ? View.VISIBLE : View.GONE);
        }
        // The Mods tab gets a compact body so the checkbox list below it has room; other tabs let
        // the body fill the free space.
        applySettingsBodyLayout(tab == SET_MODS);
        if (mSettingsTitle == null || mSettingsBody == null) return;
        switch (tab) {
            case SET_MODS:
                mSettingsTitle.setText(R.string.playtalk_settings_mods);
                mSettingsBody.setText(R.string.playtalk_settings_mods_desc);
                mSettingsBody.setVisibility(View.VISIBLE);
                bindOptionalModCheckboxes();
                break;
            case SET_JAVA:
                mSettingsTitle.setText(R.string.playtalk_settings_java);
                mSettingsBody.setText(R.string.playtalk_settings_java_desc);
                mSettingsBody.setVisibility(View.VISIBLE);
                bindRamSeek();
                break;
            case SET_LAUNCHER:
                mSettingsTitle.setText(R.string.playtalk_settings_launcher);
                mSettingsBody.setText(R.string.playtalk_settings_launcher_desc);
                mSettingsBody.setVisibility(View.VISIBLE);
                bindLauncherServerAddress();
                bindAutoErrorReportsToggle();
                bindClearGameCacheButton();
                break;
            case SET_ABOUT:
                mSettingsTitle.setText(R.string.playtalk_settings_about_title);
                mSettingsBody.setText(getString(R.string.playtalk_settings_about_desc)
                        + "\n\n" + PlayTalkLauncherVersion.label());
                mSettingsBody.setVisibility(View.VISIBLE);
                bindAboutUpdateUi();
                break;
            case SET_MC:
            default:
                mSettingsTitle.setText(R.string.playtalk_settings_minecraft);
                mSettingsBody.setText(R.string.playtalk_settings_mc_desc);
                mSettingsBody.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * On a build without the release application id the button only shows the debug-build toast.
     * While mUpdateBusy is set it leaves the button alone so a running check or download keeps its
     * text and disabled state; otherwise it resets the button to start a manual check.
     */
    private void bindAboutUpdateUi() {
        if (mCheckForUpdates == null) return;
        if (!PlayTalkLauncherUpdate.isReleaseApplicationId(requireContext())) {
            mCheckForUpdates.setEnabled(true);
            mCheckForUpdates.setText(R.string.playtalk_check_for_updates);
            mCheckForUpdates.setOnClickListener(v ->
                    Toast.makeText(requireContext(), R.string.playtalk_update_debug_build, Toast.LENGTH_LONG).show());
            return;
        }
        if (mUpdateBusy) return;
        mCheckForUpdates.setEnabled(true);
        mCheckForUpdates.setText(R.string.playtalk_check_for_updates);
        mCheckForUpdates.setOnClickListener(v -> runManualUpdateCheck());
    }

    /**
     * Marks busy, disables the button and shows the checking text, then branches on the result.
     * Only an available release with data starts a download and stays busy; every other outcome
     * clears the busy flag. UP_TO_DATE keeps the existing click listener, so pressing again runs
     * another check, while the other outcomes restore the plain check button through
     * bindAboutUpdateUi.
     */
    private void runManualUpdateCheck() {
        if (!isAdded() || mUpdateBusy) return;
        mUpdateBusy = true;
        mCheckForUpdates.setEnabled(false);
        mCheckForUpdates.setText(R.string.playtalk_update_checking);
        if (mUpdateProgress != null) mUpdateProgress.setVisibility(View.GONE);

        PlayTalkLauncherUpdate.checkForUpdate(requireContext(), (result, release) -> {
            if (!isAdded()) return;
            switch (result) {
                case UPDATE_AVAILABLE:
                    if (release == null) {
                        mUpdateBusy = false;
                        bindAboutUpdateUi();
                        return;
                    }
                    mPendingUpdate = release;
                    startUpdateDownload(release);
                    break;
                case UP_TO_DATE:
                    mUpdateBusy = false;
                    mCheckForUpdates.setText(getString(R.string.playtalk_update_up_to_date,
                            BuildConfig.PLAYTALK_DISPLAY_VERSION));
                    mCheckForUpdates.setEnabled(true);
                    break;
                case NOT_RELEASE_BUILD:
                    mUpdateBusy = false;
                    Toast.makeText(requireContext(), R.string.playtalk_update_debug_build, Toast.LENGTH_LONG).show();
                    bindAboutUpdateUi();
                    break;
                case ERROR:
                    mUpdateBusy = false;
                    Toast.makeText(requireContext(), R.string.playtalk_update_download_failed, Toast.LENGTH_SHORT).show();
                    bindAboutUpdateUi();
                    break;
                default:
                    mUpdateBusy = false;
                    bindAboutUpdateUi();
                    break;
            }
        });
    }

    /**
     * Shows a bar reset to 0 and streams the download. Each progress call writes the percent to
     * the bar and the button text. On completion the button becomes an install button for the
     * downloaded file; on error a toast is shown and the check button comes back.
     */
    private void startUpdateDownload(@NonNull PlayTalkLauncherUpdate.ReleaseInfo release) {
        if (mUpdateProgress != null) {
            mUpdateProgress.setVisibility(View.VISIBLE);
            mUpdateProgress.setProgress(0);
        }
        PlayTalkLauncherUpdate.downloadApk(requireContext(), release, new PlayTalkLauncherUpdate.DownloadCallback() {
            @Override
            public void onProgress(int percent) {
                if (!isAdded()) return;
                if (mUpdateProgress != null) mUpdateProgress.setProgress(percent);
                mCheckForUpdates.setText(getString(R.string.playtalk_update_downloading, percent));
            }

            @Override
            public void onComplete(@NonNull File apkFile) {
                if (!isAdded()) return;
                mUpdateBusy = false;
                if (mUpdateProgress != null) mUpdateProgress.setVisibility(View.GONE);
                mCheckForUpdates.setText(R.string.playtalk_update_install);
                mCheckForUpdates.setEnabled(true);
                // The listener keeps the File from this callback, so pressing install later opens
                // the prompt for this APK without downloading again.
                mCheckForUpdates.setOnClickListener(v -> PlayTalkLauncherUpdate.promptInstall(requireActivity(), apkFile));
            }

            @Override
            public void onError(@NonNull String message) {
                if (!isAdded()) return;
                mUpdateBusy = false;
                if (mUpdateProgress != null) mUpdateProgress.setVisibility(View.GONE);
                // The downloader reports a failed integrity check with its REASON_CHECKSUM
                // message. Every other message gets the generic failure text.
                int msg = PlayTalkChunkDownloader.REASON_CHECKSUM.equals(message)
                        ? R.string.playtalk_update_checksum_failed
                        : R.string.playtalk_update_download_failed;
                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
                bindAboutUpdateUi();
            }
        });
    }

    /**
     * The listener is removed before setChecked so loading the stored value does not fire a write
     * of that same value, and added again afterwards for real user toggles.
     */
    private void bindAutoErrorReportsToggle() {
        if (mAutoErrorReports == null) return;
        mAutoErrorReports.setOnCheckedChangeListener(null);
        mAutoErrorReports.setChecked(PlayTalkErrorReporter.isAutoUploadEnabled());
        mAutoErrorReports.setOnCheckedChangeListener((button, checked) ->
                PlayTalkErrorReporter.setAutoUploadEnabled(checked));
    }

    /**
     * Clearing asks for confirmation first; cancel closes the dialog without clearing anything.
     */
    private void bindClearGameCacheButton() {
        if (mClearGameCache == null) return;
        mClearGameCache.setOnClickListener(v ->
                new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.playtalk_clear_game_cache_confirm)
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            PlayTalkGameCache.clearDownloadedGameData();
                            Toast.makeText(requireContext(), R.string.playtalk_clear_game_cache_done,
                                    Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show());
    }

    /**
     * Loads the server config before reading the address. A long press flips the staging override,
     * refreshes the label and toasts which server is now in use; returning true consumes the long
     * press so no click follows it.
     */
    private void bindLauncherServerAddress() {
        if (mSettingsServerAddress == null) return;
        PlayTalkServerConfig.ensureLoaded();
        updateLauncherServerAddressLabel();
        mSettingsServerAddress.setOnLongClickListener(v -> {
            boolean staging = PlayTalkServerConfig.toggleStagingOverride();
            updateLauncherServerAddressLabel();
            Toast.makeText(requireContext(),
                    staging ? R.string.playtalk_settings_server_staging
                            : R.string.playtalk_settings_server_production,
                    Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * Full opacity marks the staging override; the production address is drawn at 0.92 alpha.
     */
    private void updateLauncherServerAddressLabel() {
        if (mSettingsServerAddress == null) return;
        mSettingsServerAddress.setText(PlayTalkServerConfig.resolvedAddress());
        mSettingsServerAddress.setAlpha(PlayTalkServerConfig.isStagingOverride() ? 1f : 0.92f);
    }

    /**
     * Assumes the body's parent is a LinearLayout, since the layout params are cast to that type.
     * Compact mode wraps the text with weight 0; otherwise height 0 with weight 1 makes the body
     * take the remaining height of its parent.
     */
    private void applySettingsBodyLayout(boolean compact) {
        if (mSettingsBody == null) return;
        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) mSettingsBody.getLayoutParams();
        if (compact) {
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.weight = 0;
        } else {
            lp.height = 0;
            lp.weight = 1f;
        }
        mSettingsBody.setLayoutParams(lp);
    }

    /**
     * Each id string has to match an id known to PlayTalkConfig; a mismatch makes hasOptionalMod
     * false and the checkbox stays hidden.
     */
    private void bindOptionalModCheckboxes() {
        bindOptionalModCheckbox(mOptTitle, "title");
        bindOptionalModCheckbox(mOptVoicechat, "voicechat");
        bindOptionalModCheckbox(mOptXaero, "xaero");
        bindOptionalModCheckbox(mOptModernfix, "modernfix");
        bindOptionalModCheckbox(mOptLithium, "lithium");
        bindOptionalModCheckbox(mOptFerritecore, "ferritecore");
        bindOptionalModCheckbox(mOptSodium, "sodium");
        bindOptionalModCheckbox(mOptImmediatelyfast, "immediatelyfast");
        bindOptionalModCheckbox(mOptEntityculling, "entityculling");
        bindOptionalModCheckbox(mOptDynamicfps, "dynamicfps");
        bindOptionalModCheckbox(mOptJade, "jade");
        bindOptionalModCheckbox(mOptAppleskin, "appleskin");
        bindOptionalModCheckbox(mOptChatheads, "chatheads");
        bindOptionalModCheckbox(mOptRei, "rei");
        bindOptionalModCheckbox(mOptTouchcontroller, "touchcontroller");
        bindOptionalModCheckbox(mOptSodiumExtra, "sodium-extra");
        bindOptionalModCheckbox(mOptReeses, "reeses");
        bindOptionalModCheckbox(mOptLogicalzoom, "logicalzoom");
    }

    /**
     * Hides the box when the config does not offer the mod, otherwise shows it checked from stored
     * state. A mod whose config names a required mod is enabled only if that mod is on at bind
     * time; since it is not rebound after each toggle, this state updates the next time the Mods
     * tab is bound. The listener is detached during setChecked so loading state does not write it
     * back.
     */
    private void bindOptionalModCheckbox(@Nullable CheckBox box, @NonNull String modId) {
        if (box == null) return;
        if (!PlayTalkConfig.hasOptionalMod(modId)) {
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);
        box.setOnCheckedChangeListener(null);
        box.setChecked(PlayTalkOptionalMods.isEnabled(modId));
        PlayTalkConfig.OptionalMod opt = PlayTalkConfig.optionalMod(modId);
        boolean enabled = opt == null || opt.requiresModId == null
                || PlayTalkOptionalMods.isEnabled(opt.requiresModId);
        box.setEnabled(enabled);
        box.setOnCheckedChangeListener((button, checked) ->
                PlayTalkOptionalMods.setEnabled(modId, checked));
    }

    /**
     * Selection is shown through setSelected, so the chip's background can follow its selected
     * state, plus colour and bold type.
     */
    private void styleChip(@Nullable TextView chip, boolean selected) {
        if (chip == null) return;
        chip.setSelected(selected);
        chip.setTextColor(requireContext().getResources().getColor(selected ? R.color.pt_text : R.color.pt_text_dim));
        chip.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Fits the seek bar to the allowed RAM and the stored value. With 4096 MB allowed, maxStep is
     * (4096 - 256) / 128 = 30; a stored 2048 gives (2048 - 256) / 128 = 14. Integer division
     * rounds down, so a stored 2000 becomes step 13, and applyRamProgress then saves 1920. When
     * less than 256 is allowed, maxStep is held at 1, giving positions 256 and 384.
     */
    private void bindRamSeek() {
        if (mRamSeek == null) return;
        int maxMb = Math.max(RAM_MIN_MB, LauncherPreferences.maxAllowedRamAllocation(requireContext()));
        int maxStep = Math.max(1, (maxMb - RAM_MIN_MB) / RAM_STEP_MB);
        mRamSeek.setMax(maxStep);
        // Clamps to 0..maxStep, so values below RAM_MIN_MB land on the first step and values above
        // the cap land on the last.
        int progress = Math.max(0, Math.min(maxStep, (LauncherPreferences.PREF_RAM_ALLOCATION - RAM_MIN_MB) / RAM_STEP_MB));
        mRamSeek.setProgress(progress);
        applyRamProgress(progress);
    }

    /**
     * Turns a step into megabytes, for example step 14 into 256 + 14 * 128 = 2048, and writes it
     * both to the static preference field and to the "allocation" key with apply, which saves
     * asynchronously.
     */
    private void applyRamProgress(int progress) {
        int mb = RAM_MIN_MB + progress * RAM_STEP_MB;
        LauncherPreferences.PREF_RAM_ALLOCATION = mb;
        LauncherPreferences.DEFAULT_PREF.edit().putInt("allocation", mb).apply();
        if (mRamLabel != null) {
            mRamLabel.setText(getString(R.string.playtalk_settings_ram_value, mb));
        }
    }

    /**
     * Stores the category, marks its chip, fills the featured card from the catalogue and rebuilds
     * the item list from scratch. Rows are inflated with attachToRoot false and added by hand, so
     * each add button can get its listener before the row is attached.
     */
    private void renderShop(@NonNull String category) {
        mShopCategory = category;
        styleChip(mShopCatSkins, PlayTalkShopCatalog.SKINS.equals(category));
        styleChip(mShopCatArmor, PlayTalkShopCatalog.ARMOR.equals(category));
        styleChip(mShopCatWeapons, PlayTalkShopCatalog.WEAPONS.equals(category));

        PlayTalkShopCatalog.Category cat = PlayTalkShopCatalog.category(category);
        if (mShopFeaturedIcon != null) mShopFeaturedIcon.setText(cat.featured.icon);
        if (mShopFeaturedName != null) mShopFeaturedName.setText(cat.featured.name);
        if (mShopFeaturedPrice != null) mShopFeaturedPrice.setText(cat.featured.price);

        if (mShopItems == null) return;
        mShopItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (PlayTalkShopCatalog.Item item : cat.items) {
            View row = inflater.inflate(R.layout.item_pt_shop, mShopItems, false);
            ((TextView) row.findViewById(R.id.playtalk_shop_item_icon)).setText(item.icon);
            ((TextView) row.findViewById(R.id.playtalk_shop_item_name)).setText(item.name);
            ((TextView) row.findViewById(R.id.playtalk_shop_item_price)).setText(item.price);
            row.findViewById(R.id.playtalk_shop_item_add).setOnClickListener(v -> toastShopStub());
            mShopItems.addView(row);
        }
    }

    /**
     * Every shop add button lands here and only shows the shop toast; nothing is bought or stored.
     */
    private void toastShopStub() {
        Toast.makeText(requireContext(), R.string.playtalk_shop_stub, Toast.LENGTH_SHORT).show();
    }

    /**
     * The ticker animator is cancelled because its update listener moves the ticker view; the
     * progress binding is released so its callbacks stop once the views are gone.
     */
    @Override
    public void onDestroyView() {
        stopTickerAnimation();
        unbindDownloadProgressUi();
        super.onDestroyView();
    }

    /**
     * Returns early when a binding already exists, so no second callback is registered for the
     * same view. Progress calls show the determinate bar with the detail text. An idle call clears
     * the download flag and, unless a sign-in is running, hides the status when prefetch is done
     * or shows the prefetch text when prefetch is neither done nor running; while prefetch is
     * still running the display is left as it is.
     */
    private void bindDownloadProgressUi() {
        if (mDownloadProgress != null) return;
        mDownloadProgress = new PlayTalkDownloadProgress(requireContext());
        mDownloadProgress.setCallback(new PlayTalkDownloadProgress.Callback() {
            @Override
            public void onDownloadProgress(int percent, CharSequence detail) {
                if (!isAdded()) return;
                showDownloadProgress(percent, detail);
            }

            @Override
            public void onDownloadIdle() {
                if (!isAdded()) return;
                mDownloadUiActive = false;
                if (mSigningIn) return;
                if (PlayTalkPrefetch.isDone()) {
                    hidePrefetchStatus();
                } else if (!PlayTalkPrefetch.isInProgress()) {
                    showPrefetchStatus();
                }
            }
        });
        mDownloadProgress.bind();
    }

    private void unbindDownloadProgressUi() {
        if (mDownloadProgress == null) return;
        mDownloadProgress.unbind();
        mDownloadProgress = null;
    }

    /**
     * Marks download progress as active and shows the bar in determinate mode with the percent
     * clamped to 0..100, so 130 shows as 100 and -5 as 0.
     */
    private void showDownloadProgress(int percent, @NonNull CharSequence detail) {
        mDownloadUiActive = true;
        if (mLaunchProgress != null) mLaunchProgress.setVisibility(View.VISIBLE);
        if (mPrefetchStatus != null) {
            mPrefetchStatus.setVisibility(View.VISIBLE);
            mPrefetchStatus.setText(detail);
        }
        if (mPrefetchBar != null) {
            mPrefetchBar.setVisibility(View.VISIBLE);
            mPrefetchBar.setIndeterminate(false);
            mPrefetchBar.setProgress(Math.max(0, Math.min(100, percent)));
        }
    }

    /**
     * Shows the loading text, then the empty text at once when there is no session or token. The
     * session is copied into a final local so the request keeps using the token it started with
     * even if the field changes meanwhile. Failures are logged and shown as the error text; the UI
     * part of each result runs only while the fragment is attached.
     */
    private void loadEventsFeed() {
        if (mFeedTicker == null) return;
        setFeedStatus(getString(R.string.playtalk_events_loading));
        if (mSavedSession == null || TextUtils.isEmpty(mSavedSession.token)) {
            setFeedStatus(getString(R.string.playtalk_events_empty));
            return;
        }
        final Session session = mSavedSession;
        final android.content.Context appCtx = requireContext().getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> {
            try {
                List<FeedItem> items = PlayTalkAuth.fetchLauncherFeed(appCtx, session.token);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    renderFeed(items);
                });
            } catch (Exception e) {
                Log.w(TAG, "Events feed failed", e);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    setFeedStatus(getString(R.string.playtalk_events_error));
                });
            }
        });
    }

    /**
     * A null or empty list shows the empty text. The text is set to two copies of the items joined
     * by the separator, so a second copy follows the first across the viewport. Starting the
     * animation is posted so it runs after layout and the widths it measures are set.
     */
    private void renderFeed(@Nullable List<FeedItem> items) {
        if (mFeedTicker == null) return;
        if (items == null || items.isEmpty()) {
            setFeedStatus(getString(R.string.playtalk_events_empty));
            return;
        }

        String singlePass = buildTickerText(items);
        mFeedTicker.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        mFeedTicker.setText(singlePass + TICKER_SEP + singlePass);
        mFeedTicker.post(() -> startTickerAnimation(singlePass));
    }

    /**
     * Joins items with the separator, using the untitled string for an empty title and adding " —
     * body" only when a body exists; for example (A, x) then (empty, empty) gives "A — x", the
     * separator, then the untitled text.
     */
    private String buildTickerText(@NonNull List<FeedItem> items) {
        StringBuilder sb = new StringBuilder();
        for (FeedItem item : items) {
            if (sb.length() > 0) sb.append(TICKER_SEP);
            String title = TextUtils.isEmpty(item.title)
                    ? getString(R.string.playtalk_events_untitled) : item.title;
            if (!TextUtils.isEmpty(item.body)) {
                sb.append(title).append(" — ").append(item.body);
            } else {
                sb.append(title);
            }
        }
        return sb.toString();
    }

    /**
     * Stops scrolling and resets the translation before showing the text centred, so a status
     * message never appears part-way off screen.
     */
    private void setFeedStatus(@NonNull String text) {
        stopTickerAnimation();
        if (mFeedTicker == null) return;
        mFeedTicker.setTranslationX(0f);
        mFeedTicker.setGravity(Gravity.CENTER);
        mFeedTicker.setText(text);
    }

    /**
     * Scrolls the ticker only when one copy plus a separator is wider than the viewport. When the
     * viewport is not yet measured (width 0) or the text fits, it centres the text through
     * translation, which is 0 when the width is 0. Otherwise it moves linearly from the right edge
     * to minus one copy's width and repeats without end. The duration is 28 ms per pixel with a 12
     * s floor: 1000 px gives 28000 ms, while 300 px gives 8400 and is raised to 12000.
     */
    private void startTickerAnimation(@NonNull String singlePass) {
        stopTickerAnimation();
        if (mFeedTicker == null || mFeedTickerViewport == null) return;

        float segmentWidth = mFeedTicker.getPaint().measureText(singlePass + TICKER_SEP);
        int viewportWidth = mFeedTickerViewport.getWidth();
        if (viewportWidth <= 0 || segmentWidth <= viewportWidth) {
            mFeedTicker.setTranslationX(Math.max(0f, (viewportWidth - segmentWidth) / 2f));
            return;
        }

        mFeedTicker.setTranslationX(viewportWidth);
        mTickerAnimator = ValueAnimator.ofFloat(viewportWidth, -segmentWidth);
        mTickerAnimator.setDuration(Math.max(12000L, (long) (segmentWidth * 28f)));
        mTickerAnimator.setInterpolator(new LinearInterpolator());
        mTickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mTickerAnimator.addUpdateListener(animation ->
                mFeedTicker.setTranslationX((float) animation.getAnimatedValue()));
        mTickerAnimator.start();
    }

    /**
     * Cancels and drops the animator so a later start cannot leave two animations moving the same
     * view.
     */
    private void stopTickerAnimation() {
        if (mTickerAnimator != null) {
            mTickerAnimator.cancel();
            mTickerAnimator = null;
        }
    }

    /**
     * Clears the session, both sets of stored prefs and the written game files, empties the
     * password and resets to the home tab, so the next sign-in opens on Home; applySignedInUi then
     * shows the login panel.
     */
    private void signOut() {
        mSavedSession = null;
        PlayTalkJoinSession.clearPrefs(LauncherPreferences.DEFAULT_PREF);
        PlayTalkLauncherAuth.clearPrefs(LauncherPreferences.DEFAULT_PREF);
        PlayTalkJoinSession.clearGameFiles();
        if (mPasswordInput != null) mPasswordInput.setText("");
        mTab = TAB_HOME;
        applySignedInUi();
        Toast.makeText(requireContext(), R.string.playtalk_signed_out, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server for the current profile with the stored token. On success the session is
     * replaced, saved with the stored phone (or the refreshed phone if none is stored), a launcher
     * JWT is requested and the UI redrawn. A server rejection clears everything as signOut does,
     * without resetting the tab, and shows the expired toast. Any other failure only logs and
     * keeps the cached login, so being offline does not sign anyone out.
     */
    private void refreshSavedSessionInBackground() {
        final Session cached = mSavedSession;
        if (cached == null) return;
        final android.content.Context appCtx = requireContext().getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> {
            try {
                Session refreshed = PlayTalkAuth.fetchMe(appCtx, cached.token);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    mSavedSession = refreshed;
                    String phone = LauncherPreferences.DEFAULT_PREF.getString(PREF_KEY_PHONE_NUMBER, refreshed.phone);
                    PlayTalkJoinSession.savePrefs(LauncherPreferences.DEFAULT_PREF, refreshed, phone);
                    PlayTalkLauncherAuth.ensureLauncherJwtAsync(appCtx, refreshed.token);
                    applySignedInUi();
                });
            } catch (AuthException e) {
                Log.w(TAG, "Stored Steach session rejected", e);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    mSavedSession = null;
                    PlayTalkJoinSession.clearPrefs(LauncherPreferences.DEFAULT_PREF);
                    PlayTalkLauncherAuth.clearPrefs(LauncherPreferences.DEFAULT_PREF);
                    PlayTalkJoinSession.clearGameFiles();
                    applySignedInUi();
                    Toast.makeText(requireContext(), R.string.playtalk_session_expired, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                Log.w(TAG, "Could not refresh Steach session; using cached login", e);
            }
        });
    }

    /**
     * When prefetch is done it lifts the Play block and, unless a sign-in is running, enables
     * buttons and hides the status. Otherwise Play stays blocked while the login button stays
     * usable, the prefetch status shows, and whenReady gets two callbacks. Ready re-enables Play;
     * failure also lifts the block, so the user can press Play and try again, and shows the failed
     * text unless a sign-in owns the status line.
     */
    private void startPrefetchIfNeeded() {
        if (getActivity() == null) return;
        if (PlayTalkPrefetch.isDone()) {
            mPlayBlockedByPrefetch = false;
            if (!mSigningIn) {
                setPlayEnabled(true);
                hidePrefetchStatus();
            }
            return;
        }

        mPlayBlockedByPrefetch = true;
        if (!mSigningIn) setPlayEnabled(true);
        showPrefetchStatus();

        PlayTalkPrefetch.whenReady(requireActivity(), () -> {
            mPlayBlockedByPrefetch = false;
            if (!mSigningIn) {
                setPlayEnabled(true);
                hidePrefetchStatus();
            }
        }, () -> {
            mPlayBlockedByPrefetch = false;
            if (!isAdded()) return;
            if (!mSigningIn) setPlayEnabled(true);
            if (mPrefetchStatus != null && !mSigningIn) {
                showPrefetchStatus();
                mPrefetchStatus.setText(R.string.playtalk_prepare_failed);
            }
        });
    }

    /**
     * Returns early when there is no status view, prefetch is finished, or download progress is on
     * screen; otherwise shows the prefetching text with an indeterminate bar.
     */
    private void showPrefetchStatus() {
        if (mPrefetchStatus == null || PlayTalkPrefetch.isDone() || mDownloadUiActive) return;
        mPrefetchStatus.setText(R.string.playtalk_prefetching);
        if (mLaunchProgress != null) mLaunchProgress.setVisibility(View.VISIBLE);
        mPrefetchStatus.setVisibility(View.VISIBLE);
        if (mPrefetchBar != null) {
            mPrefetchBar.setVisibility(View.VISIBLE);
            mPrefetchBar.setIndeterminate(true);
        }
    }

    /**
     * Hides the container and bar and clears the download flag; the status text view keeps its own
     * visibility and text.
     */
    private void hidePrefetchStatus() {
        if (!isAdded()) return;
        mDownloadUiActive = false;
        if (mLaunchProgress != null) mLaunchProgress.setVisibility(View.GONE);
        if (mPrefetchBar != null) mPrefetchBar.setVisibility(View.GONE);
    }

    /**
     * Play is enabled only when asked and not blocked by prefetch, and is dimmed to 0.55 alpha
     * otherwise; the login button follows the request alone. So with a prefetch block,
     * setPlayEnabled(true) enables login but keeps Play off.
     */
    private void setPlayEnabled(boolean enabled) {
        if (mPlayButton != null) {
            boolean playEnabled = enabled && !mPlayBlockedByPrefetch;
            mPlayButton.setEnabled(playEnabled);
            mPlayButton.setAlpha(playEnabled ? 1f : 0.55f);
        }
        if (mLoginButton != null) mLoginButton.setEnabled(enabled);
    }

    /**
     * Ignored when already signed in. The phone is normalized and must match the pattern, and the
     * password must be non-empty; each failure shows its own toast and sends nothing. The phone is
     * saved before the request, so it is remembered even if login fails. Errors map the same way
     * as in handleLauncherAuthCode.
     */
    private void onLoginClicked() {
        if (mSavedSession != null) return;
        if (mPhoneInput == null || mPasswordInput == null) return;

        String phone = normalizePhone(mPhoneInput.getText() != null ? mPhoneInput.getText().toString() : "");
        if (!PHONE_PATTERN.matcher(phone).matches()) {
            Toast.makeText(requireContext(), R.string.playtalk_phone_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        String password = mPasswordInput.getText() != null ? mPasswordInput.getText().toString() : "";
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(requireContext(), R.string.playtalk_password_required, Toast.LENGTH_LONG).show();
            return;
        }

        LauncherPreferences.DEFAULT_PREF.edit().putString(PREF_KEY_PHONE_NUMBER, phone).apply();
        mSigningIn = true;
        setPlayEnabled(false);
        if (mPrefetchStatus != null) {
            mPrefetchStatus.setText(R.string.playtalk_signing_in);
            if (mLaunchProgress != null) mLaunchProgress.setVisibility(View.VISIBLE);
            mPrefetchStatus.setVisibility(View.VISIBLE);
        }

        final android.content.Context appCtx = requireContext().getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> {
            try {
                Session session = PlayTalkAuth.login(appCtx, phone, password);
                Tools.runOnUiThread(() -> onSiteLoginSuccess(session, phone));
            } catch (AuthException e) {
                Log.w(TAG, "Steach login rejected", e);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    onSiteLoginFailed(messageForAuthError(e));
                });
            } catch (Exception e) {
                Log.e(TAG, "Steach login failed", e);
                Tools.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    onSiteLoginFailed(getString(R.string.playtalk_login_failed));
                });
            }
        });
    }

    /**
     * When signed out, Play acts as the login button.
     */
    private void onPlayClicked() {
        if (mSavedSession != null) {
            beginLaunch(mSavedSession, false);
        } else {
            onLoginClicked();
        }
    }

    /**
     * When alreadySigningIn is false it sets the signing-in flag and disables the buttons itself.
     * Off the UI thread it tries to refresh the session; any exception, a server rejection
     * included, keeps the cached session, so a launch can go ahead offline. finishBeginLaunch then
     * continues on the UI thread.
     */
    private void beginLaunch(@NonNull Session session, boolean alreadySigningIn) {
        if (!alreadySigningIn) {
            mSigningIn = true;
            setPlayEnabled(false);
        }

        final android.content.Context appCtx = requireContext().getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> {
            Session fresh = session;
            try {
                fresh = PlayTalkAuth.fetchMe(appCtx, session.token);
            } catch (Exception e) {
                Log.w(TAG, "Could not refresh Steach session before launch; using cached login", e);
            }
            final Session launchSession = fresh;
            Tools.runOnUiThread(() -> finishBeginLaunch(launchSession, alreadySigningIn));
        });
    }

    /**
     * Saves the session and writes its game files before anything else, then makes sure a local
     * account exists for the Minecraft username; if that fails the launch stops and buttons come
     * back. A pending prefetch shows a wait toast and the prefetch status. whenReady then starts
     * the game, or on failure reports a prefetch error and shows the error dialog.
     */
    private void finishBeginLaunch(@NonNull Session session, boolean alreadySigningIn) {
        if (!isAdded()) return;

        String phone = LauncherPreferences.DEFAULT_PREF.getString(PREF_KEY_PHONE_NUMBER, session.phone);
        PlayTalkJoinSession.savePrefs(LauncherPreferences.DEFAULT_PREF, session, phone);
        mSavedSession = session;
        applySignedInUi();
        PlayTalkJoinSession.writeGameFiles(session);

        if (!PlayTalkLocalAccount.ensureLocalAccount(requireContext(), session.minecraftUsername)) {
            mSigningIn = false;
            setPlayEnabled(true);
            Toast.makeText(requireContext(), R.string.playtalk_account_save_failed, Toast.LENGTH_LONG).show();
            return;
        }

        if (PlayTalkPrefetch.isInProgress() || !PlayTalkPrefetch.isDone()) {
            Toast.makeText(requireContext(), R.string.playtalk_wait_download, Toast.LENGTH_SHORT).show();
            showPrefetchStatus();
        }
        PlayTalkPrefetch.whenReady(requireActivity(), this::launchGameAfterReady, () -> {
            if (!isAdded()) return;
            mSigningIn = false;
            setPlayEnabled(true);
            String failMsg = getString(R.string.playtalk_prepare_failed);
            PlayTalkErrorReporter.report(requireContext(), PlayTalkErrorReporter.TYPE_PREFETCH_FAILURE, failMsg, null);
            showUserErrorDialog(failMsg, PlayTalkErrorReporter.TYPE_PREFETCH_FAILURE, null);
        });
    }

    /**
     * Maps a server rejection to text: "missing_code" gives the handoff failure; HTTP 403 or
     * "verify_phone" gives the verify-phone text; a null, empty or "expired" message gives the
     * generic login failure. Any other message is shown as the server sent it.
     */
    private String messageForAuthError(@NonNull AuthException e) {
        if ("missing_code".equals(e.getMessage())) {
            return getString(R.string.playtalk_launcher_handoff_failed);
        }
        if (e.httpCode == 403 || "verify_phone".equals(e.getMessage())) {
            return getString(R.string.playtalk_login_verify_phone);
        }
        String msg = e.getMessage();
        if (msg == null || msg.isEmpty() || "verify_phone".equals(msg) || "expired".equals(msg)) {
            return getString(R.string.playtalk_login_failed);
        }
        return msg;
    }

    /**
     * Clears the signing-in state, restores the status line to match prefetch, then reports the
     * failure and shows the error dialog with the same text.
     */
    private void onSiteLoginFailed(@NonNull String message) {
        if (!isAdded()) return;
        mSigningIn = false;
        setPlayEnabled(true);
        if (PlayTalkPrefetch.isDone()) {
            hidePrefetchStatus();
        } else {
            showPrefetchStatus();
        }
        PlayTalkErrorReporter.report(requireContext(), PlayTalkErrorReporter.TYPE_STEACH_LOGIN, message, null);
        showUserErrorDialog(message, PlayTalkErrorReporter.TYPE_STEACH_LOGIN, null);
    }

    /**
     * Returns early when detached, since the dialog needs this fragment's context.
     */
    private void showUserErrorDialog(@NonNull String message, @NonNull String code, @Nullable Throwable err) {
        if (!isAdded()) return;
        PlayTalkErrorReporter.presentErrorDialog(
                requireContext(),
                R.string.playtalk_error_kid_title,
                0,
                message,
                code,
                message,
                err,
                null,
                false);
    }

    /**
     * Completes sign-in only, without launching: flags are cleared, the session saved and stored,
     * a launcher JWT requested in the background and the shell shown. A failed local-account setup
     * only shows a toast; the session is kept and finishBeginLaunch tries the account again before
     * a launch.
     */
    private void onSiteLoginSuccess(@NonNull Session session, @NonNull String phone) {
        if (!isAdded()) return;
        mSigningIn = false;
        setPlayEnabled(true);
        PlayTalkJoinSession.savePrefs(LauncherPreferences.DEFAULT_PREF, session, phone);
        mSavedSession = session;
        PlayTalkLauncherAuth.ensureLauncherJwtAsync(requireContext().getApplicationContext(), session.token);
        applySignedInUi();
        if (PlayTalkPrefetch.isDone()) {
            hidePrefetchStatus();
        } else {
            showPrefetchStatus();
        }

        if (!PlayTalkLocalAccount.ensureLocalAccount(requireContext(), session.minecraftUsername)) {
            Toast.makeText(requireContext(), R.string.playtalk_account_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs once prefetch is ready: resets the sign-in state, hides progress, and checks the local
     * account again; if that fails no launch is requested. Otherwise the launch is requested by
     * setting "launch_game" in ExtraCore.
     */
    private void launchGameAfterReady() {
        if (!isAdded()) return;
        mSigningIn = false;
        setPlayEnabled(true);
        hidePrefetchStatus();

        if (mSavedSession != null
                && !PlayTalkLocalAccount.ensureLocalAccount(requireContext(), mSavedSession.minecraftUsername)) {
            Toast.makeText(requireContext(), R.string.playtalk_account_save_failed, Toast.LENGTH_LONG).show();
            return;
        }

        ExtraCore.setValue("launch_game", true);
    }

    /**
     * Keeps digits only, rewrites the two international prefixes handled here to a leading 0, then
     * keeps the last 11 digits. "+98 912 345 6789" gives "989123456789" (12 digits), which becomes
     * "09123456789"; "0098 912 345 6789" gives 14 digits and the same result. The "98" branch
     * needs exactly 12 digits, the "0098" branch at least 14. A null input gives an empty string,
     * which the phone pattern then judges.
     */
    @NonNull
    static String normalizePhone(String phone) {
        if (phone == null) return "";
        String digits = phone.replaceAll("\\D", "");
        if (digits.startsWith("0098") && digits.length() >= 14) {
            digits = "0" + digits.substring(4);
        } else if (digits.startsWith("98") && digits.length() == 12) {
            digits = "0" + digits.substring(2);
        }
        if (digits.length() > 11) {
            digits = digits.substring(digits.length() - 11);
        }
        return digits;
    }

    /**
     * Re-runs the prefetch check so Play and the status line reflect prefetch that finished or
     * failed while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        startPrefetchIfNeeded();
    }
}
