/*
 * Tests the installer scripts and RaidarInstallAction by calling them with the context, form
 * component, wizard context and progress printer that InstallerExample builds. The conditions are
 * checked over every combination of variable value and unattended flag. The form script is checked
 * in this JVM and again in a child JVM told it runs on Windows. The action tests build a small jar
 * in an install folder, then check which entries a Resource folder beside the installer file
 * replaces or adds, that the jar is unchanged without that folder, and that cancel stops a run
 * part way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;

/** The installer parts' jobs, as the installer runs them (here through InstallerExample). */
public class InstallerExampleTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * from an empty directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** On another file system (tmpfs) than the working directory. */
    @Rule
    public TemporaryFolder tmpfs = new TemporaryFolder(new File("/dev/shm"));

    /**
     * Collects what the progress printer writes; the tests wrap it in an autoflushing PrintStream
     * and match its text once the action returns.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    public void conditionsFollowTheirVariableAndTheUnattendedFlag() throws Exception {
        // The two loops cover all four combinations, and the three variables share one value, so
        // one flag drives every condition: set=true with unattended=true expects false, false,
        // true.
        for (boolean set : new boolean[] {false, true}) {
            for (boolean unattended : new boolean[] {false, true}) {
                Map<String, Boolean> variables = new HashMap<String, Boolean>();
                variables.put("showGuideAction", set);
                variables.put("showFileAction", set);
                variables.put("exeInstallationAction", set);
                InstallerContext context = InstallerExample.context(variables, unattended);
                String when = "set=" + set + " unattended=" + unattended;
                assertEquals(when, set && !unattended, new I4jScript_Internal_12().evaluate(context, null, null));
                assertEquals(when, set && !unattended, new I4jScript_Internal_13().evaluate(context, null, null));
                assertEquals(when, set, new I4jScript_Internal_14().evaluate(context, null, null));
            }
        }
    }

    @Test
    public void formComponentIsShownOnWindowsOnly() throws Exception {
        // The assertion below expects the component hidden, so this part relies on the JVM running
        // the test not reporting Windows as its os.name.
        FormComponent component = InstallerExample.formComponent();
        new I4jScript_Internal_8().evaluate(InstallerExample.context(new HashMap<String, Boolean>(), false),
            component, new Object[] {null, null});
        assertFalse(component.isVisible());

        // install4j reads os.name once per JVM, so Windows is tried in a JVM of its own
        Process windows = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dos.name=Windows 10",
            "-cp", System.getProperty("java.class.path"), "InstallerExample", "false", "false", "false", "false",
            new File(tmp.getRoot(), "setup.exe").getPath(), tmp.getRoot().getPath()).redirectErrorStream(true).start();
        // The delimiter \A makes next() return the whole output up to end of stream, with stderr
        // merged in; reading it before waitFor keeps the child from stalling on a full pipe.
        String printed = new Scanner(windows.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The printed output is the assertion message, so a failing child shows its own stack
        // trace.
        assertEquals(printed, 0, windows.waitFor());
        assertTrue(printed, printed.contains("I4jScript_Internal_8: form component visible true"));
    }

    /**
     * Builds JIproxyClient.jar with a manifest, a properties entry and a three-byte class entry,
     * so a test can tell replaced entries from ones kept byte for byte.
     */
    private File installedJar(File dir) throws Exception {
        File jar = new File(dir, "JIproxyClient.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest)) {
            j.putNextEntry(new JarEntry("com/mivavan/jIproxy/localBundle.properties"));
            j.write("font=Dialog\n".getBytes(StandardCharsets.UTF_8));
            j.putNextEntry(new JarEntry("com/mivavan/jIproxy/jIproxyClient.class"));
            j.write(new byte[] {1, 2, 3});
        }
        return jar;
    }

    /**
     * Reads a whole jar entry as UTF-8 text, using the same \A delimiter as the process output
     * above.
     */
    private static String entry(JarFile jar, String name) throws Exception {
        try (InputStream in = jar.getInputStream(jar.getEntry(name))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void resourceFilesReplaceOrJoinTheInstalledJarsEntries() throws Exception {
        // The jar lives under /dev/shm and the resources under the other folder, so the action's
        // work spans two file systems.
        File install = tmpfs.newFolder("install");
        File jar = installedJar(install);
        // The installer file is media/setup.exe, so the Resource folder sits next to it, which is
        // where the action looks for files to put into the jar.
        File resource = tmp.newFolder("media", "Resource");
        Files.write(new File(resource, "localBundle.properties").toPath(), "font=Serif\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(resource, "extra.html").toPath(), "<p>extra</p>".getBytes(StandardCharsets.UTF_8));

        assertTrue(new RaidarInstallAction().performAction(
            InstallerExample.installer(new File(resource.getParentFile(), "setup.exe"), install),
            InstallerExample.progress(new PrintStream(out, true))));

        try (JarFile j = new JarFile(jar)) {
            // The properties entry takes the Resource file's text, extra.html joins under the same
            // package path, and the class entry and manifest are kept as they were.
            assertEquals("font=Serif\n", entry(j, "com/mivavan/jIproxy/localBundle.properties"));
            assertEquals("<p>extra</p>", entry(j, "com/mivavan/jIproxy/extra.html"));
            assertEquals("\1\2\3", entry(j, "com/mivavan/jIproxy/jIproxyClient.class"));
            assertEquals("1.0", j.getManifest().getMainAttributes().getValue("Manifest-Version"));
        }
        // Only the jar remains, so the action leaves no other file behind in the installation
        // directory.
        assertArrayEquals(new String[] {"JIproxyClient.jar"}, install.list());
        // The whole printout must match: one status line, then five progress lines from 0 to 80 in
        // steps of 20; %% keeps a literal percent sign in the format and %n is the platform line
        // separator.
        assertTrue(out.toString(), out.toString().matches(String.format("status: .+%n"
            + "progress: 0%%%nprogress: 20%%%nprogress: 40%%%nprogress: 60%%%nprogress: 80%%%n")));
    }

    @Test
    public void withoutResourceFolderTheJarStaysAsItWas() throws Exception {
        File install = tmp.newFolder("install");
        // The bytes are read before the run so the whole file, not just its entries, can be
        // compared afterwards.
        byte[] before = Files.readAllBytes(installedJar(install).toPath());

        assertTrue(new RaidarInstallAction().performAction(
            InstallerExample.installer(new File(tmp.newFolder("media"), "setup.exe"), install),
            InstallerExample.progress(new PrintStream(out, true))));

        assertArrayEquals(before, Files.readAllBytes(new File(install, "JIproxyClient.jar").toPath()));
    }

    @Test
    public void cancelStopsTheActionEarly() throws Exception {
        final RaidarInstallAction action = new RaidarInstallAction();
        // The action runs on its own thread so this thread can call cancel while it is still
        // working.
        Thread run = new Thread(() -> action.performAction(
            InstallerExample.installer(new File(tmp.getRoot(), "setup.exe"), tmp.getRoot()),
            InstallerExample.progress(new PrintStream(out, true))));
        run.start();
        // The sleep is meant to let the run get past its first progress steps before cancel
        // arrives; the checks below depend on this timing.
        Thread.sleep(1500);
        action.cancel();
        // Waits at most three seconds, so a run that ignores cancel leaves the thread alive and
        // fails the next assertion.
        run.join(3000);

        assertFalse(run.isAlive());
        // The run reached 20% but never 60%, so cancel took effect between those steps.
        assertTrue(out.toString().contains("progress: 20%"));
        assertFalse(out.toString().contains("progress: 60%"));
    }
}
