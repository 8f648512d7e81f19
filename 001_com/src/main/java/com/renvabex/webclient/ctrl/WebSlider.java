/*
 * Slider wrapper over a bean control that keeps the range and step sizes locally and mirrors two
 * bean variables. "steps" is recomputed whenever min, max or the small change is set. "position"
 * holds the value as a fraction of the range. setVal writes the position and then processes a
 * "SetValue" action to push it. getVal reads the position back into the current range.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObFunction.ObFunction;
import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webclient.Action;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSlider extends WebAdvancedControl {
	private int smallChange, largeChange, min, max;

	public WebSlider(WebBeanData a_ant) {
		super(a_ant);
		// Starts at position 0.0 and steps 0.0 over the range 0 to 100. Steps stay 0 until a
		// nonzero small change is set.
		getBean().setVar("position", 0.0);
		getBean().setVar("steps", 0.0);
		min = 0;
		max = 100;
	}

	public WebSlider(ObFunction a_own, ObCharFld a_wnm, String a_nam) {
		// Looks the bean up by owner function, window name and control name, then runs the
		// constructor above, so this path also resets the bean's position and steps.
		this(getBeanByName(a_own, a_wnm, a_nam));
	}

	public static WebSlider getControl(WebBeanData a_bean) {
		return (WebSlider)WebAdvancedControl.getControl(a_bean);
	}

	public static WebSlider getControl(ObFunction a_own, ObCharFld a_wnm, String a_nam) {
		return (WebSlider)WebAdvancedControl.getControl(a_own, a_wnm, a_nam);
	}

	public void refresh() {
		getBean().processAction(new Action("SetValue"));
	}

	private void calcSteps()
	{
		double steps = 0;
		if (smallChange != 0)
			steps = ((double)max - (double)min) / ((double)smallChange) + 1;
		getBean().setVar("steps", steps);

	}

	public void setLargeChange(int a_val) {
		largeChange = a_val;
	}

	public void setSmallChange(int a_val) {
		smallChange = a_val;
		calcSteps();
	}

	public void setMin(int a_val) {
		min = a_val;
		calcSteps();
	}

	public void setMax(int a_val) {
		max = a_val;
		calcSteps();
	}

	public void setVal(int newVal) {
		try
		{
			final JSONObject obj = new JSONObject();
			// Stores the fraction, e.g. 25 over 0 to 100 gives 0.25. A later range change leaves
			// the stored fraction as is, so getVal maps it into the new range.
			obj.put("val", 1.0 * (newVal - min) / (max - min));
			getBean().setVar("position", obj);
			refresh();
		}
		catch( final JSONException k )
		{
			// JSON errors are rethrown unchecked.
			throw new RuntimeException(k);
		}
	}

	public int getVal() {
		// Maps the fraction back into the range. The int cast truncates toward zero, so 0.257 over
		// 0 to 100 gives 25.
		// setVal stores the fraction as {"val": fraction}; the constructor a plain Double.
		Object position = getBean().getVar("position");
		double fraction = position instanceof JSONObject ? ((JSONObject)position).getDouble("val") : (Double)position;
		return (int)(fraction * (max - min) + min);
	}
}
