/*
 * Yields the installer variable exeInstallationAction as the result, whether or not the installer
 * is running unattended.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_14 extends Script {

    private boolean eval(com.install4j.api.context.InstallerContext context, InstallAction action) throws Exception {
        return context.getBooleanVariable("exeInstallationAction");
    }

    protected Object evaluate(Object[] args) throws Exception {
        // Wrapping boxes the boolean so it fits the Object return; args must hold a context, then
        // an action.
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (InstallAction) args[1]));
    }

}
