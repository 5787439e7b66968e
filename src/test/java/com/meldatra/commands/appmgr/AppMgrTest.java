/*
 * Drives AppMgr end to end. Each test lays out a device folder in a temporary directory and starts
 * the command in a child process through stubs/app_process, with DEVICE pointing at that folder.
 * It then checks the single NAME=CODE line the command prints and the files left behind. State
 * lives only in that folder, so consecutive runs within one test see each other's changes, such as
 * a move out and back or a disable followed by an enable.
 */
package com.meldatra.commands.appmgr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each command as the device does, through stubs/app_process on a device folder, in a child JVM. */
public class AppMgrTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Extra variables for the child, applied after DEVICE; a test fills this before calling run,
     * as with SDCARD_SIZE.
     */
    private final Map<String, String> env = new HashMap<>();

    /** com.example is installed, with data, a cache, an APK on internal storage, and is an active admin. */
    @Before
    public void setUp() throws IOException {
        write("data/data/com.example/cache/tmp", "cached");
        write("data/data/com.example/shared_prefs/prefs.xml", "kept");
        write("data/app/com.example.apk", "x".repeat(1000));
        write("data/system/device_admins", "com.example/com.example.Admin\ncom.other/com.other.Admin\n");
    }

    @Test
    public void clearCacheEmptiesTheCacheOnly() throws Exception {
        assertEquals("clearCache=0", run("clearCache", "com.example"));
        // The cache folder itself remains with nothing in it, and the sibling shared_prefs file is
        // untouched.
        assertArrayEquals(new String[0], file("data/data/com.example/cache").list());
        assertTrue(file("data/data/com.example/shared_prefs/prefs.xml").isFile());
    }

    @Test
    public void clearDataEmptiesTheDataFolder() throws Exception {
        assertEquals("clearData=0", run("clearData", "com.example"));
        assertArrayEquals(new String[0], file("data/data/com.example").list());
    }

    @Test
    public void movePackageToExternalAndBack() throws Exception {
        assertEquals("movePackage=0", run("movePackage", "com.example", "external"));
        assertTrue(file("mnt/asec/com.example.apk").isFile());
        assertFalse(file("data/app/com.example.apk").exists());
        assertEquals("movePackage=0", run("movePackage", "com.example", "internal"));
        assertTrue(file("data/app/com.example.apk").isFile());
        assertFalse(file("mnt/asec/com.example.apk").exists());
    }

    @Test
    public void disableThenEnableComponents() throws Exception {
        // The second entry uses the short .Receiver form, which the components file shows expanded
        // against the package to com.example.Receiver.
        String list = writeList("com.example/com.example.Main", "com.example/.Receiver");
        assertEquals("disableComponents=0", run("disableComponents", list));
        // 2 and 1 are the framework's disabled and enabled component states; each run replaces a
        // component's line rather than adding another.
        assertEquals(Arrays.asList("com.example/com.example.Main 2", "com.example/com.example.Receiver 2"),
                lines("data/system/components"));
        assertEquals("enableComponents=0", run("enableComponents", list));
        assertEquals(Arrays.asList("com.example/com.example.Main 1", "com.example/com.example.Receiver 1"),
                lines("data/system/components"));
    }

    @Test
    public void removeActiveAdminOnlyOnce() throws Exception {
        assertEquals("removeActiveAdmin=0", run("removeActiveAdmin", "com.example", "com.example.Admin"));
        assertEquals(Arrays.asList("com.other/com.other.Admin"), lines("data/system/device_admins"));
        // The first run removed the admin's line, so the second finds nothing to remove and
        // reports -1.
        assertEquals("removeActiveAdmin=-1", run("removeActiveAdmin", "com.example", "com.example.Admin"));
    }

    /** The activity manager refuses clearData for such a package and never calls the observer. */
    @Test
    public void clearingAPackageThatIsNotInstalledFails() throws Exception {
        assertEquals("clearCache=-1", run("clearCache", "com.missing"));
        assertEquals("clearData=-1", run("clearData", "com.missing"));
    }

    @Test
    public void failedMovesKeepTheApk() throws Exception {
        env.put("SDCARD_SIZE", "999");
        // 999 bytes of media cannot hold the 1000-byte APK written in setUp, so the move reports
        // -101 and the APK stays in data/app.
        assertEquals("movePackage=-101", run("movePackage", "com.example", "external"));
        assertTrue(file("data/app/com.example.apk").isFile());
        // A package with no APK in either location reports -1.
        assertEquals("movePackage=-1", run("movePackage", "com.missing", "external"));
    }

    @Test
    public void componentListErrors() throws Exception {
        // A list file that does not exist is reported as success and creates no components file.
        assertEquals("disableComponents=0", run("disableComponents", file("none").getPath()));
        assertFalse(file("data/system/components").exists());
        String list = writeList("com.example/.Main", "com.missing/.Main");
        assertEquals("disableComponents=-1", run("disableComponents", list));
        // The installed package's entry is still recorded, even though the run as a whole reports
        // -1 because of the missing package.
        assertEquals(Arrays.asList("com.example/com.example.Main 2"), lines("data/system/components"));
    }

    @Test
    public void unknownCommandPrintsNothing() throws Exception {
        // AppMgr answers no uninstall command, so nothing is printed, yet run still requires exit
        // status 0.
        assertEquals("", run("uninstall", "com.example"));
    }

    /** Starts AppMgr as a user does: DEVICE=FOLDER stubs/app_process CLASS ARGS... and returns what it prints. */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("stubs/app_process", AppMgr.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("DEVICE", temp.getRoot().getPath());
        builder.environment().putAll(env);
        Process process = builder.start();
        // A hung child is killed after 60 seconds, so the test fails instead of blocking forever.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("Still running after 60 s: " + command);
        }
        // stdout is read only after the process exits, and stderr goes to the test's own stderr,
        // so output holds only what AppMgr printed.
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        // Every command, failing ones included, must exit with 0; a failure shows only in the
        // printed code.
        assertEquals(0, process.exitValue());
        return output;
    }

    private File file(String path) {
        return new File(temp.getRoot(), path);
    }

    private List<String> lines(String path) throws IOException {
        return Files.readAllLines(file(path).toPath());
    }

    private void write(String path, String text) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes(UTF_8));
    }

    /** The list file's form: a count, then that many flattened component names. */
    private String writeList(String... components) throws IOException {
        // A new, uniquely named file in the temporary folder, so lists from several calls within
        // one test don't overwrite each other.
        File list = temp.newFile();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(list))) {
            out.writeInt(components.length);
            for (String component : components) {
                out.writeUTF(component);
            }
        }
        return list.getPath();
    }
}
