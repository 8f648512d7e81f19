/*
 * Toolbar component that adds nothing to WebComponent, built from a WebCtrlGui.
 */
package com.renvabex.webclient.gui;

public class WebToolbar extends WebComponent{

	public WebToolbar(WebCtrlGui ctrlGui) {
		super(ctrlGui);
	}

}
