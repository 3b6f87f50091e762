// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.view.swt;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.StatusChanged;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/** Nothing is rendered: shows the current URL and page text, refreshed on each StatusChanged. */
public final class BrowserView extends Composite {
    private final Text text;

    private BrowserView(Composite parent, Browser browser) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        Display display = getDisplay();
        Runnable refresh = () -> {
            if (!text.isDisposed()) {
                text.setText(browser.url() + "\n\n" + browser.text());
            }
        };
        refresh.run();
        // Events arrive on the navigating thread; widgets may only be touched on the UI thread.
        browser.on(StatusChanged.class, e -> {
            if (!display.isDisposed() && !isDisposed()) {
                display.asyncExec(refresh);
            }
        });
    }

    public static BrowserView newInstance(Composite parent, Browser browser) {
        return new BrowserView(parent, browser);
    }
}
