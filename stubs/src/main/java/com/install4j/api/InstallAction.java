/*
 * Stand-in for the older install4j API type com.install4j.api.InstallAction, which no registry
 * serves: the base class of a custom install action, with only the members RaidarInstallAction has.
 * The installer creates the action and calls these; here the example in examples/ does.
 */
package com.install4j.api;

public abstract class InstallAction {

    public abstract boolean performAction(InstallerWizardContext context, ProgressInterface progressInterface);

    public abstract void rollback(InstallerWizardContext context, ProgressInterface progressInterface);

    public abstract void cancel();

    public abstract int getPercentOfTotalInstallation();
}
