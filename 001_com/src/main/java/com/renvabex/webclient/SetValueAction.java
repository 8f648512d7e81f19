package com.renvabex.webclient;

/**
 * Tells the client that a control's value changed.
 */
public class SetValueAction extends Action
{
    public SetValueAction()
    {
        super("SetValue");
    }
}
