/*
 * An AWT panel that only installs a BorderLayout when constructed.
 */
package com.mivavan.jIproxy;

import java.awt.BorderLayout;
import java.awt.Panel;

public class NewPanel extends Panel {

    public NewPanel() {
        initComponents ();
    }

    /**
     * Adds no child components, so the panel starts empty.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        this.setLayout(new BorderLayout());

    }//GEN-END:initComponents

}
