/*
 * Registers a factory for type "Toolbar" under "com.renvabex.webclient#ObCtrl" that creates this
 * control with the given web ID and parent. "WebToolbar" is the default template.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebToolbarData;

public class WebObToolbarData extends WebToolbarData {
	static {WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Toolbar",
			new WebCtrlType() {
		@Override
		public WebCtrlData make(int a_webID, WebCtrlData a_parent) {
			return new WebObToolbarData(a_webID, a_parent);
		}
	});}


	public WebObToolbarData(int a_webID, WebCtrlData a_parent) {
		super(a_webID, a_parent);
	}

	public String getDefaultTemplate() {
		return "WebToolbar";
	}

}
