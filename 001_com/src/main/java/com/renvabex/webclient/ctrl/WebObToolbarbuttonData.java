/*
 * Toolbar button for the "com.renvabex.webclient#ObCtrl" control system. Loading the class
 * registers a factory for type "Toolbarbutton", and "WebToolbarbutton" is its default template.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebToolbarbuttonData;

public class WebObToolbarbuttonData extends WebToolbarbuttonData {
	static {WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Toolbarbutton",
			new WebCtrlType() {
		@Override
		public WebCtrlData make(int a_webID, WebCtrlData a_parent) {
			return new WebObToolbarbuttonData(a_webID, a_parent);
		}
	});}


	public WebObToolbarbuttonData(int a_webID, WebCtrlData a_parent) {
		super(a_webID, a_parent);
	}

	public String getDefaultTemplate() {
		return "WebToolbarbutton";
	}

}
