/*
 * Stand-in for the device's system services that AppMgr calls: "package", "activity" and "device_policy".
 * Not a device: it answers only the members AppMgr calls (any other member does nothing and returns 0, false
 * or null) and keeps its state in plain files under one device folder, so each run sees what the last changed:
 * data/data/PKG/ an installed package's data, data/data/PKG/cache/ its cache, data/app/PKG.apk an app on
 * internal storage, mnt/asec/PKG.apk one on external media, data/system/components the recorded component
 * states ("FLATTENED_NAME STATE" a line), data/system/device_admins the active admins (a flattened name a line).
 * The external media's size is SDCARD_SIZE in bytes; unset, the folder's real free space.
 */
package com.meldatra.stubs;

import static android.content.pm.PackageManager.*;
import static org.robolectric.util.ReflectionHelpers.createDelegatingProxy;

import android.app.IActivityManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.os.RemoteException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowServiceManager;

public class Device {
    private final File root;

    public Device(File root) {
        this.root = root;
    }

    /** Hands the services out through ServiceManager.getService, as the device's service manager does. */
    public void register() {
        ShadowServiceManager.addBinderService("package", IPackageManager.class, createDelegatingProxy(IPackageManager.class, this));
        ShadowServiceManager.addBinderService("activity", IActivityManager.class, createDelegatingProxy(IActivityManager.class, this));
        ShadowServiceManager.addBinderService("device_policy", IDevicePolicyManager.class,
                createDelegatingProxy(IDevicePolicyManager.class, this));
    }

    // "package"

    public void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) throws IOException, RemoteException {
        clear(packageName, "cache", observer);
    }

    public void movePackage(String packageName, IPackageMoveObserver observer, int flags) throws IOException, RemoteException {
        boolean external = (flags & MOVE_EXTERNAL_MEDIA) != 0;
        File internalApk = new File(root, "data/app/" + packageName + ".apk");
        File externalApk = new File(root, "mnt/asec/" + packageName + ".apk");
        File from = external ? internalApk : externalApk;
        File to = external ? externalApk : internalApk;
        int result;
        if (!from.isFile()) {
            result = to.isFile() ? MOVE_FAILED_INVALID_LOCATION : MOVE_FAILED_DOESNT_EXIST;
        } else if (from.length() > free(to.getParentFile(), external)) {
            result = MOVE_FAILED_INSUFFICIENT_STORAGE;
        } else {
            Files.move(from.toPath(), to.toPath());
            result = MOVE_SUCCEEDED;
        }
        observer.packageMoved(packageName, result);
    }

    /**
     * flags and userId are ignored here, and one state is kept per component for all users; the
     * framework's package manager keeps states per user.
     */
    public void setComponentEnabledSetting(ComponentName component, int newState, int flags, int userId) throws IOException {
        if (component == null || !dataFolder(component.getPackageName()).isDirectory()) {
            throw new IllegalArgumentException("Unknown component: " + component);
        }
        String name = component.flattenToString();
        List<String> states = lines("components");
        states.removeIf(line -> line.startsWith(name + " "));
        states.add(name + " " + newState);
        write("components", states);
    }

    // "activity"

    public boolean clearApplicationUserData(String packageName, IPackageDataObserver observer, int userId)
            throws IOException, RemoteException {
        // A package that isn't installed is refused: false, and the observer is never called.
        return dataFolder(packageName).isDirectory() && clear(packageName, "", observer);
    }

    // "device_policy"

    public void removeActiveAdmin(ComponentName admin, int userHandle) throws IOException {
        List<String> admins = lines("device_admins");
        // A component that is not an active admin throws here; the framework's
        // DevicePolicyManagerService returns without a change instead.
        if (!admins.removeIf(line -> admin.equals(ComponentName.unflattenFromString(line)))) {
            throw new IllegalArgumentException("Not an active admin: " + admin);
        }
        write("device_admins", admins);
    }

    /** Empties the package's data folder, or the given folder in it, and reports whether the package is installed. */
    private boolean clear(String packageName, String folder, IPackageDataObserver observer) throws IOException, RemoteException {
        File data = dataFolder(packageName);
        boolean installed = data.isDirectory();
        if (installed) {
            empty(new File(data, folder));
        }
        observer.onRemoveCompleted(packageName, installed);
        return installed;
    }

    private static void empty(File folder) throws IOException {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            empty(file);
            Files.delete(file.toPath());
        }
    }

    private long free(File folder, boolean external) {
        folder.mkdirs();
        String size = System.getenv("SDCARD_SIZE");
        if (!external || size == null) {
            return folder.getUsableSpace();
        }
        long free = Long.parseLong(size);
        for (File apk : folder.listFiles()) {
            free -= apk.length();
        }
        return free;
    }

    private File dataFolder(String packageName) {
        return new File(root, "data/data/" + packageName);
    }

    private List<String> lines(String name) throws IOException {
        File file = new File(root, "data/system/" + name);
        return file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    private void write(String name, List<String> lines) throws IOException {
        File file = new File(root, "data/system/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines);
    }
}
