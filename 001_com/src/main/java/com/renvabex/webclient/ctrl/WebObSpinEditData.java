/*
 * Spin-edit control for the "com.renvabex.webclient#ObCtrl" control system. Its static block
 * registers a factory for type "Spin", its default template is "WebSpinEdit", and field exchange
 * goes through the edit control's shared routine.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObRTTypes.ObField;

import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebSpinEditData;

public class WebObSpinEditData extends WebSpinEditData {
	static {WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Spin",
			new WebCtrlType() {
		@Override
		public WebCtrlData make(int a_webID, WebCtrlData a_parent) {
			return new WebObSpinEditData(a_webID, a_parent);
		}
	});}


	public WebObSpinEditData(int a_webID, WebCtrlData a_parent) {
		super(a_webID, a_parent);
	}

	public String getDefaultTemplate() {
		return "WebSpinEdit";
	}

	@Override
	public boolean exchangeData(byte a_action, ObField a_fld) {
		return WebObEditData.exchangeData(this, a_action, a_fld);
	}

}
