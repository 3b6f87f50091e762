package com.tallarix.oauth.rice.commands;

import com.tallarix.oauth.rice.dialog.LoginDialog;
import com.tallarix.oauth.rice.exceptions.AuthorizationRequestException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Eclipse command handler that opens the login dialog for the configured OAuth flow. It is always
 * enabled and handled, so it never notifies handler listeners.
 */
public class SignInCommand implements IHandler {

    public SignInCommand() {}

    @Override
    public void addHandlerListener(IHandlerListener handlerListener) {}

    @Override
    public void dispose() {}

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            new LoginDialog(HandlerUtil.getActiveShell(event)).open();
        } catch (AuthorizationRequestException exception) {
            throw new ExecutionException(exception.getMessage(), exception);
        }
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHandled() {
        return true;
    }

    @Override
    public void removeHandlerListener(IHandlerListener handlerListener) {}
}
