package com.tallarix.rice.utils;

import com.tallarix.common.util.IApplicationTitlebarNotifier;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Appends a text to the title of every workbench window, replacing the text it appended before.
 */
public final class ApplicationTitlebarNotifier implements IApplicationTitlebarNotifier<String> {

    private static final String SEPARATOR = " - ";

    private static final ApplicationTitlebarNotifier INSTANCE = new ApplicationTitlebarNotifier();

    /** Only touched on the UI thread. */
    private String suffix = "";

    private ApplicationTitlebarNotifier() {
        // Singleton
    }

    public static ApplicationTitlebarNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Callable from any thread: shells may only be changed on the UI thread. Does nothing without
     * a running workbench.
     */
    @Override
    public void updateTitlebar(String info) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(() -> {
            String newSuffix = info == null ? "" : SEPARATOR + info;
            for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
                Shell shell = window.getShell();
                if (shell == null || shell.isDisposed()) {
                    continue;
                }
                String title = shell.getText();
                if (!suffix.isEmpty() && title.endsWith(suffix)) {
                    title = title.substring(0, title.length() - suffix.length());
                }
                shell.setText(title + newSuffix);
            }
            suffix = newSuffix;
        });
    }
}
