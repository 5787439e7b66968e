/*
 * Stand-in for the device's app_process, started by stubs/app_process: runs CLASS's main(ARGS) on the
 * Android 5.1 framework (sdk=22) that Robolectric hosts, with the stand-in services of Device registered
 * over the device folder DEVICE (unset: ./device). Prints only what CLASS prints.
 * Usage: java ... com.meldatra.stubs.AppProcess CLASS ARGS...
 */
package com.meldatra.stubs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.os.ServiceManager;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppProcess.ShadowActivityManagerNative.class)
public class AppProcess {
    private static final String ARGS = "app_process.args";

    public static void main(String[] args) {
        // Robolectric boots only through its JUnit runner; what it prints while booting is not CLASS's output.
        System.setProperty(ARGS, String.join("\0", args));
        PrintStream none = new PrintStream(OutputStream.nullOutputStream());
        System.setOut(none);
        System.setErr(none);
        Result result = JUnitCore.runClasses(AppProcess.class);
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
        result.getFailures().forEach(failure -> System.err.print(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        String[] args = System.getProperty(ARGS).split("\0", -1);
        String device = System.getenv("DEVICE");
        new Device(new File(device == null ? "device" : device)).register();
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
        try {
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The host's ActivityManagerNative.getDefault() hands out an inert proxy; the device's hands out its "activity" service. */
    @Implements(ActivityManagerNative.class)
    public static class ShadowActivityManagerNative {
        @Implementation
        public static IActivityManager getDefault() {
            return ActivityManagerNative.asInterface(ServiceManager.getService("activity"));
        }
    }
}
