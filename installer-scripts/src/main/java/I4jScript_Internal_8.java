/*
 * Makes the form component visible on Windows and hides it on other platforms, by setting its
 * visibility from the platform check each time it is evaluated.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_8 extends Script {

    private void eval(Context context, FormComponent comp, FormEnvironment env, JCheckBox checkbox) throws Exception {
            comp.setVisible(Util.isWindows());
    }

    protected Object evaluate(Object[] args) throws Exception {
        eval((Context) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (JCheckBox) args[3]);
        // Returns null because eval yields no value; args must hold the context, component,
        // environment and checkbox in that order.
        return null;
    }

}
