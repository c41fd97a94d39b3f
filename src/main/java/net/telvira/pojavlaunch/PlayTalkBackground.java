/*
 * Shows the launcher wallpaper in two stacked ImageViews: a still poster set at once, then an
 * animated drawable decoded on a background executor and faded in on the UI thread. Asset paths
 * and blur settings come from a JSON config in assets, with built-in defaults when a key is
 * missing or the config cannot be read. On Android P and later an animated WebP is tried first;
 * otherwise, or when that fails, a GIF from the android-gif-drawable library is used. Blur takes
 * effect only on Android S and later.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;

/**
 * PlayTalk wallpaper loader: static poster + optional animated image (WebP/GIF).
 * Config: assets/playtalk_ui/background-config.json
 */
public final class PlayTalkBackground {

    private static final String TAG = "PlayTalkBackground";
    private static final String CONFIG_ASSET = "playtalk_ui/background-config.json";
    private static final String DEFAULT_POSTER = "playtalk_ui/playtalk_wallpaper_poster.webp";
    private static final String DEFAULT_IMAGE = "playtalk_ui/playtalk_wallpaper_anim.webp";
    private static final String DEFAULT_FALLBACK = "playtalk_ui/playtalk_wallpaper.gif";

    /**
     * Asset paths taken from JSON are normalized under playtalk_ui/; blurAmount is the blur
     * radius, raised to at least 1 when applied.
     */
    public static final class Config {
        public final String posterAsset;
        public final String imageAsset;
        public final String fallbackAsset;
        public final boolean blur;
        public final int blurAmount;

        Config(String posterAsset, String imageAsset, String fallbackAsset, boolean blur, int blurAmount) {
            this.posterAsset = posterAsset;
            this.imageAsset = imageAsset;
            this.fallbackAsset = fallbackAsset;
            this.blur = blur;
            this.blurAmount = blurAmount;
        }
    }

    private PlayTalkBackground() {}

    @NonNull
    public static Config loadConfig(@NonNull Context context) {
        String poster = DEFAULT_POSTER;
        String image = DEFAULT_IMAGE;
        String fallback = DEFAULT_FALLBACK;
        boolean blur = true;
        int blurAmount = 12;
        // A failure partway through keeps values already parsed; for example, if blurAmount is not
        // a number, the earlier keys keep their parsed values while blurAmount stays 12.
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            JsonObject json = JsonParser.parseString(Tools.read(in)).getAsJsonObject();
            if (json.has("poster")) poster = normalizeAsset(json.get("poster").getAsString(), DEFAULT_POSTER);
            if (json.has("image")) image = normalizeAsset(json.get("image").getAsString(), DEFAULT_IMAGE);
            if (json.has("fallbackImage")) fallback = normalizeAsset(json.get("fallbackImage").getAsString(), DEFAULT_FALLBACK);
            if (json.has("blur")) blur = json.get("blur").getAsBoolean();
            if (json.has("blurAmount")) blurAmount = json.get("blurAmount").getAsInt();
        } catch (Exception e) {
            Log.w(TAG, "Using default wallpaper assets", e);
        }
        return new Config(poster, image, fallback, blur, blurAmount);
    }

    public static void apply(@NonNull Context context,
                             @Nullable ImageView posterView,
                             @Nullable ImageView animatedView) {
        // Both views are required; with either one missing, nothing is changed.
        if (posterView == null || animatedView == null) return;
        Config config = loadConfig(context);

        // The animated view starts hidden and transparent, so the poster shows until the animation
        // is ready and can fade in from alpha 0.
        animatedView.setVisibility(View.INVISIBLE);
        animatedView.setAlpha(0f);

        try (InputStream posterStream = context.getAssets().open(stripLeadingSlash(config.posterAsset))) {
            Drawable poster = Drawable.createFromStream(posterStream, config.posterAsset);
            posterView.setImageDrawable(poster);
        } catch (IOException e) {
            Log.w(TAG, "Poster missing, using gradient fallback", e);
            // A missing poster asset falls back to a bundled drawable resource.
            posterView.setImageResource(R.drawable.bg_playtalk_wallpaper);
        }
        applyBlur(posterView, config);
        applyBlur(animatedView, config);

        // The background task holds the application context rather than the given one.
        Context appContext = context.getApplicationContext();
        PojavApplication.sExecutorService.execute(() -> {
            Drawable animated = loadAnimatedDrawable(appContext, config);
            // When no animation loads, only the poster stays visible and the animated view remains
            // invisible.
            if (animated == null) return;

            // View changes and starting the animation are posted to the UI thread.
            Tools.runOnUiThread(() -> {
                animatedView.setImageDrawable(animated);
                animatedView.setVisibility(View.VISIBLE);
                animatedView.animate().alpha(1f).setDuration(350).start();
                startAnimation(animated);
            });
        });
    }

    @Nullable
    private static Drawable loadAnimatedDrawable(@NonNull Context context, @NonNull Config config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Drawable webp = decodeWebpAsset(context, config.imageAsset);
            if (webp != null) return webp;
        }
        try {
            GifDrawable gif = new GifDrawable(context.getAssets(), stripLeadingSlash(config.fallbackAsset));
            // A loop count of 0 makes the GIF repeat without end.
            gif.setLoopCount(0);
            return gif;
        } catch (IOException e) {
            Log.w(TAG, "Could not load fallback gif wallpaper", e);
            return null;
        }
    }

    @Nullable
    private static Drawable decodeWebpAsset(@NonNull Context context, @NonNull String assetPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        try (InputStream in = context.getAssets().open(stripLeadingSlash(assetPath))) {
            ImageDecoder.Source source = ImageDecoder.createSource(context.getAssets(), stripLeadingSlash(assetPath));
            return ImageDecoder.decodeDrawable(source);
        } catch (IOException e) {
            Log.w(TAG, "Animated webp missing: " + assetPath, e);
            return null;
        }
    }

    /**
     * Drawables from ImageDecoder and GifDrawable need an explicit start to animate; other
     * drawable types are left as they are.
     */
    private static void startAnimation(@NonNull Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) drawable).start();
            return;
        }
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).start();
        }
    }

    private static void applyBlur(@NonNull ImageView view, @NonNull Config config) {
        // Uses the same radius on both axes with CLAMP edges; for example blurAmount 0 becomes
        // radius 1.
        if (!config.blur || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        float radius = Math.max(1, config.blurAmount);
        view.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
    }

    @NonNull
    private static String normalizeAsset(@Nullable String path, @NonNull String fallback) {
        if (path == null || path.trim().isEmpty()) return fallback;
        path = stripLeadingSlash(path.trim());
        if (path.startsWith("playtalk_ui/")) return path;
        return "playtalk_ui/" + path;
    }

    @NonNull
    private static String stripLeadingSlash(@NonNull String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
