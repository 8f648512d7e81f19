package com.renvabex.webplex;

/**
 * Factory of one control type, registered with WebCtrlData.registerControlType.
 */
public interface WebCtrlType
{
    WebCtrlData make(int id, WebCtrlData parent);
}
