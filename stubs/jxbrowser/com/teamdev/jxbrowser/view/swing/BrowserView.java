// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.StatusChanged;
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Nothing is rendered: shows the current URL and page text, refreshed on each StatusChanged. */
public final class BrowserView extends JPanel {
    private static final long serialVersionUID = 1L;

    private BrowserView(Browser browser) {
        super(new BorderLayout());
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setLineWrap(true);
        add(new JScrollPane(area), BorderLayout.CENTER);
        Runnable refresh = () -> area.setText(browser.url() + "\n\n" + browser.text());
        refresh.run();
        // Events arrive on the navigating thread; Swing may only be touched on the EDT.
        browser.on(StatusChanged.class, e -> SwingUtilities.invokeLater(refresh));
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }
}
