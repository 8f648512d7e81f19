/*
 * Registers a factory under control system "com.renvabex.webclient#ObCtrl" and type "Site" that
 * builds this site control from a web ID and parent. Its default template is "WebSite".
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;

public class WebObSiteData extends WebSiteData {
	static {WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Site",
			new WebCtrlType() {
		@Override
		public WebCtrlData make(int a_webID, WebCtrlData a_parent) {
			return new WebObSiteData(a_webID, a_parent);
		}
	});}


	public WebObSiteData(int a_webID, WebCtrlData a_parent) {
		super(a_webID, a_parent);
	}

	public String getDefaultTemplate() {
		return "WebSite";
	}

}
