/*
 * The static block registers type "Statusbar" with the "com.renvabex.webclient#ObCtrl" control
 * system once the class loads, which WebObWindowData forces. The default template is
 * "WebStatusbar".
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebStatusbarData;

public class WebObStatusbarData extends WebStatusbarData {
	static {WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Statusbar",
			new WebCtrlType() {
		@Override
		public WebCtrlData make(int a_webID, WebCtrlData a_parent) {
			return new WebObStatusbarData(a_webID, a_parent);
		}
	});}


	public WebObStatusbarData(int a_webID, WebCtrlData a_parent) {
		super(a_webID, a_parent);
	}

	public String getDefaultTemplate() {
		return "WebStatusbar";
	}

}
