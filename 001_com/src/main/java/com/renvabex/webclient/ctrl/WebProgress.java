/*
 * Progress-bar wrapper over a bean control that holds min, max and the current value locally. Only
 * setVal sends anything: it writes the position, as a fraction of the range, into the bean
 * variable "progress" and then processes a SetValueAction. For the new range to be used, setMin
 * and setMax must be called before that setVal.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObFunction.ObFunction;
import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webclient.SetValueAction;
import org.json.JSONObject;

public class WebProgress extends WebAdvancedControl {
	/**
	 * All three start at 0. They are read only by getValue, so range changes appear on the next
	 * setVal.
	 */
	private int min, max, val;

	public WebProgress(WebBeanData data) {
		super(data);
	}

	public WebProgress(ObFunction function, ObCharFld windowName, String name) {
		super(function, windowName, name);
	}

	public static WebProgress getControl(WebBeanData data) {
		return (WebProgress)WebAdvancedControl.getControl(data);
	}

	public static WebProgress getControl(ObFunction function, ObCharFld windowName, String name) {
		return (WebProgress)WebAdvancedControl.getControl(function, windowName, name);
	}

	public void setMin(int a_min) {
		min = a_min;
	}

	public void setMax(int a_max) {
		max = a_max;
	}

	public void setVal(int newVal) {
		val = newVal;
		getBean().setVar("progress", getValue());
		getBean().processAction(new SetValueAction());
	}

	public JSONObject getValue()
	{
		try
		{
			JSONObject o = new JSONObject();
			// Fraction of the range, e.g. min 0, max 200, val 50 gives 50.0 / 200 = 0.25.
			o.put("val", 1.0 * (val - min) / (max - min));
			return o;
		}
		catch (Exception k)
		{
			// JSON errors are rethrown unchecked so callers need no handler.
			throw new RuntimeException(k);
		}
	}
}
