/*
 * Registers a factory for type "Static" in the "com.renvabex.webclient#ObCtrl" control system that
 * builds this control from a web ID and parent. "WebStatic" is its default template.
 */
package com.renvabex.webclient.ctrl;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebStaticData;

public class WebObStaticData extends WebStaticData {
	static {WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Static",
			new WebCtrlType() {
		@Override
		public WebCtrlData make(int a_webID, WebCtrlData a_parent) {
			return new WebObStaticData(a_webID, a_parent);
		}
	});}


	public WebObStaticData(int a_webID, WebCtrlData a_parent) {
		super(a_webID, a_parent);
	}

	public String getDefaultTemplate() {
		return "WebStatic";
	}

}
