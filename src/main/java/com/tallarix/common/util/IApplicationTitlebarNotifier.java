package com.tallarix.common.util;

/**
 * Shows extra information in the application's title bar.
 *
 * @param <T> the kind of information shown.
 */
public interface IApplicationTitlebarNotifier<T> {

    /**
     * Replaces the information shown; null shows none.
     */
    void updateTitlebar(T info);
}
