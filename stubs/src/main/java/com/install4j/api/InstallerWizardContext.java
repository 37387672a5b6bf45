/*
 * Stand-in for the older install4j API type com.install4j.api.InstallerWizardContext, which no
 * registry serves: the installer's context as RaidarInstallAction calls it. The installer hands it
 * to the action; here the example in examples/ does.
 */
package com.install4j.api;

import java.io.File;

public interface InstallerWizardContext {

    File getInstallerFile();

    File getInstallationDirectory();
}
