import com.install4j.api.InstallerWizardContext;
import com.install4j.api.ProgressInterface;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the installer's part for the installer parts, which only the install4j installer loads:
 * evaluates the condition scripts and the form script through install4j's Script entry, and runs
 * RaidarInstallAction through the stand-in install4j context in stubs/.
 *
 * Arguments: showGuideAction showFileAction exeInstallationAction unattended (true or false),
 * then the installer file and the installation directory.
 */
public class InstallerExample {

    /**
     * Arguments are read by position, so fewer than six throws ArrayIndexOutOfBoundsException.
     * Boolean.valueOf and parseBoolean give true only for "true" in any letter case, and any other
     * text counts as false.
     */
    public static void main(String[] args) throws Exception {
        Map<String, Boolean> variables = new HashMap<String, Boolean>();
        variables.put("showGuideAction", Boolean.valueOf(args[0]));
        variables.put("showFileAction", Boolean.valueOf(args[1]));
        variables.put("exeInstallationAction", Boolean.valueOf(args[2]));
        InstallerContext context = context(variables, Boolean.parseBoolean(args[3]));
        // Each condition gets the same context and null for the other two arguments.
        for (Script condition : new Script[] {new I4jScript_Internal_12(), new I4jScript_Internal_13(), new I4jScript_Internal_14()}) {
            System.out.println(condition.getClass().getName() + ": " + condition.evaluate(context, null, null));
        }

        FormComponent component = formComponent();
        new I4jScript_Internal_8().evaluate(context, component, new Object[] {null, null});
        System.out.println("I4jScript_Internal_8: form component visible " + component.isVisible());

        new RaidarInstallAction().performAction(installer(new File(args[4]), new File(args[5])), progress(System.out));
    }

    /** The installer's context, with the given variables and unattended flag. */
    static InstallerContext context(final Map<String, Boolean> variables, final boolean unattended) {
        // Only isUnattended and getBooleanVariable are answered. Any other call on this context
        // throws UnsupportedOperationException, so a script that needs more fails here.
        return (InstallerContext) Proxy.newProxyInstance(InstallerExample.class.getClassLoader(),
            new Class<?>[] {InstallerContext.class}, (proxy, method, a) -> {
                if (method.getName().equals("isUnattended")) {
                    return unattended;
                } else if (method.getName().equals("getBooleanVariable")) {
                    // A variable missing from the map, or mapped to null, reads as false.
                    return Boolean.TRUE.equals(variables.get(a[0]));
                }
                throw new UnsupportedOperationException(method.getName());
            });
    }

    /** A form component that keeps the visibility that was set last (visible at first). */
    static FormComponent formComponent() {
        // A one-element array is used because the handler lambda can only capture effectively
        // final locals but must change the flag.
        final boolean[] visible = {true};
        return (FormComponent) Proxy.newProxyInstance(InstallerExample.class.getClassLoader(),
            new Class<?>[] {FormComponent.class}, (proxy, method, a) -> {
                if (method.getName().equals("setVisible")) {
                    visible[0] = (Boolean) a[0];
                    return null;
                } else if (method.getName().equals("isVisible")) {
                    return visible[0];
                }
                throw new UnsupportedOperationException(method.getName());
            });
    }

    static InstallerWizardContext installer(final File installerFile, final File installationDirectory) {
        return new InstallerWizardContext() {
            public File getInstallerFile() {
                return installerFile;
            }

            public File getInstallationDirectory() {
                return installationDirectory;
            }
        };
    }

    /**
     * Each call prints one line, "status: <message>" or "progress: <n>%", and the tests match
     * these formats exactly.
     */
    static ProgressInterface progress(final PrintStream out) {
        return new ProgressInterface() {
            public void setStatusMessage(String message) {
                out.println("status: " + message);
            }

            public void setPercentCompleted(int percent) {
                out.println("progress: " + percent + "%");
            }
        };
    }
}
