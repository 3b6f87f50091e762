package com.tallarix.common.lnf.rice.util;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Embeds Swing content in an SWT composite through the SWT_AWT bridge. The Swing side lives in a
 * root pane, whose content pane takes the components, and is built on the AWT event thread.
 */
public final class SWTSwingFriendlyFrame {

    private final Composite composite;

    private final Frame frame;

    private volatile Container contentPane;

    private SWTSwingFriendlyFrame(Composite parent) {
        composite = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        frame = SWT_AWT.new_Frame(composite);
    }

    /**
     * Must be called on the SWT UI thread. The callback runs later on the AWT event thread, after
     * this method has returned and the content pane exists.
     */
    public static SWTSwingFriendlyFrame createWithAWTCallback(Composite parent, Runnable awtCallback) {
        SWTSwingFriendlyFrame swingFrame = new SWTSwingFriendlyFrame(parent);
        EventQueue.invokeLater(() -> {
            JRootPane rootPane = new JRootPane();
            swingFrame.frame.add(rootPane);
            swingFrame.contentPane = rootPane.getContentPane();
            awtCallback.run();
            swingFrame.frame.validate();
        });
        return swingFrame;
    }

    public Composite getComposite() {
        return composite;
    }

    /**
     * Null until the AWT side has been built.
     */
    public Container getContentPane() {
        return contentPane;
    }

    public boolean isDisposed() {
        return composite.isDisposed();
    }

    /**
     * Disposing the composite also disposes the AWT frame (SWT_AWT listens for it). Must be called
     * on the SWT UI thread.
     */
    public void dispose() {
        composite.dispose();
    }
}
