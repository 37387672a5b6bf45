/*
 * Stand-in for the older install4j API type com.install4j.api.ProgressInterface, which no registry
 * serves: the installer's progress display as RaidarInstallAction calls it. The installer hands it
 * to the action; here the example in examples/ does.
 */
package com.install4j.api;

public interface ProgressInterface {

    void setStatusMessage(String message);

    void setPercentCompleted(int percent);
}
