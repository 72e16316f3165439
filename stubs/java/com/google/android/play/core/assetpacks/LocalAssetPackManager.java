// Stand-in for Play Asset Delivery (com.google.android.play.core.assetpacks, not served on Maven Central): called members only.
package com.google.android.play.core.assetpacks;

import static com.google.android.play.core.assetpacks.model.AssetPackStatus.CANCELED;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.COMPLETED;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.DOWNLOADING;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.NOT_INSTALLED;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.PENDING;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.TRANSFERRING;
import static com.google.android.play.core.assetpacks.model.AssetPackStatus.WAITING_FOR_WIFI;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Installs packs from AssetPackManagerFactory's source folder into files/assetpacks/NAME/assets.
 * A download steps PENDING, DOWNLOADING (half, then all bytes), TRANSFERRING, COMPLETED, one step
 * every STEP_MILLIS on the main looper; listeners hear every state.
 */
final class LocalAssetPackManager implements AssetPackManager {
    static final long STEP_MILLIS = 200;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Map<String, AssetPackState> running = new HashMap<>();
    int dialogsShown;

    LocalAssetPackManager(Context context) {
        this.context = context;
    }

    @Override
    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public Task<AssetPackStates> fetch(List<String> packNames) {
        for (String name : packNames) {
            if (source(name) == null) return Tasks.forException(new AssetPackException(AssetPackErrorCode.PACK_UNAVAILABLE));
        }
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            AssetPackState state = currentState(name);
            if (state.status() == NOT_INSTALLED) {
                // Only a NOT_INSTALLED pack starts here. With waitForWifi set, the pack parks at
                // WAITING_FOR_WIFI until showConfirmationDialog runs, on any network; the library
                // decides this from the connection in use.
                state = state(name, AssetPackManagerFactory.waitForWifi ? WAITING_FOR_WIFI : PENDING, 0, state.totalBytesToDownload(), 0);
                update(state);
                if (state.status() == PENDING) handler.postDelayed(() -> advance(name), STEP_MILLIS);
            }
            states.put(name, state);
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    @Override
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            if (source(name) == null) return Tasks.forException(new AssetPackException(AssetPackErrorCode.PACK_UNAVAILABLE));
            states.put(name, currentState(name));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    @Override
    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            AssetPackState state = running.get(name);
            if (state == null) continue;
            state = state(name, CANCELED, state.bytesDownloaded(), state.totalBytesToDownload(), 0);
            update(state);
            states.put(name, state);
        }
        return new AssetPackStates(states);
    }

    @Override
    public Task<Void> removePack(String packName) {
        delete(packFolder(packName));
        return Tasks.forResult(null);
    }

    @Override
    public AssetPackLocation getPackLocation(String packName) {
        File assets = new File(packFolder(packName), "assets");
        return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
    }

    /** The user confirms: downloads that waited for Wi-Fi go on. */
    @Override
    public Task<Integer> showConfirmationDialog(Activity activity) {
        // No dialog is shown and the activity is ignored. Each call acts as if the user accepted,
        // so the task always yields RESULT_OK; the library's dialog can be declined.
        dialogsShown++;
        for (AssetPackState state : new ArrayList<>(running.values())) {
            if (state.status() != WAITING_FOR_WIFI) continue;
            update(state(state.name(), PENDING, 0, state.totalBytesToDownload(), 0));
            handler.postDelayed(() -> advance(state.name()), STEP_MILLIS);
        }
        return Tasks.forResult(Activity.RESULT_OK);
    }

    private void advance(String name) {
        AssetPackState s = running.get(name);
        if (s == null) return;
        long total = s.totalBytesToDownload();
        AssetPackState next;
        if (s.status() == PENDING) {
            // Bytes arrive in two fixed halves: for example, a total of 1000 gives 500, then 1000.
            // Every state carries NO_ERROR, so FAILED never occurs, unlike a real download.
            next = state(name, DOWNLOADING, total / 2, total, 0);
        } else if (s.status() == DOWNLOADING && s.bytesDownloaded() < total) {
            next = state(name, DOWNLOADING, total, total, 0);
        } else if (s.status() == DOWNLOADING) {
            next = state(name, TRANSFERRING, total, total, 0);
        } else {
            copy(source(name), new File(packFolder(name), "assets"));
            // The pack is copied from the local source folder. Transfer progress stays 0 through
            // TRANSFERRING and jumps to 100 only here, whereas the library reports it while
            // transferring.
            next = state(name, COMPLETED, total, total, 100);
        }
        update(next);
        if (next.status() != COMPLETED) handler.postDelayed(() -> advance(name), STEP_MILLIS);
    }

    private AssetPackState currentState(String name) {
        AssetPackState state = running.get(name);
        if (state != null) return state;
        long total = size(source(name));
        return getPackLocation(name) != null
                ? state(name, COMPLETED, total, total, 100)
                : state(name, NOT_INSTALLED, 0, total, 0);
    }

    private void update(AssetPackState state) {
        if (state.status() == COMPLETED || state.status() == CANCELED) running.remove(state.name());
        else running.put(state.name(), state);
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            handler.post(() -> listener.onStateUpdate(state));
        }
    }

    private static AssetPackState state(String name, int status, long bytes, long total, int percent) {
        return new AssetPackState(name, status, AssetPackErrorCode.NO_ERROR, bytes, total, percent);
    }

    private static File source(String name) {
        File folder = AssetPackManagerFactory.packSource == null ? null : new File(AssetPackManagerFactory.packSource, name);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    private File packFolder(String name) {
        return new File(new File(context.getFilesDir(), "assetpacks"), name);
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    private static void copy(File from, File to) {
        try {
            if (from.isDirectory()) {
                to.mkdirs();
                for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
            } else {
                Files.copy(from.toPath(), to.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
