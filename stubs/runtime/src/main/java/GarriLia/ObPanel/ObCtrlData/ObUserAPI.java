// Stand-in for the runtime of generated functions: API that generated functions call.
package GarriLia.ObPanel.ObCtrlData;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObFunction;
import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webplex.WebPanel;

public class ObUserAPI {

    /** Reference to a control; getData() is the control, or null. */
    public static class ControlRef {
        private final Object m_control;

        ControlRef(Object control) {
            m_control = control;
        }

        public Object getData() {
            return m_control;
        }
    }

    /** The run option key of fn's application; "" when absent. */
    public static ObCharFld getRunOptionValue(ObFunction fn, ObCharFld key) {
        ObApplication app = fn == null ? null : fn.getApp();
        String v = app == null ? null : app.getRunOptionValue2(key.getValue());
        return new ObCharFld(v == null ? "" : v);
    }

    /** The control named controlName on fn's panel (panelName is not needed for that). */
    public static ControlRef getControlByName(ObFunction fn, ObCharFld panelName, String controlName) {
        WebPanel panel = (WebPanel) fn.getPanel();
        return new ControlRef(panel == null ? null : panel.getWebPanelData().getControlByName(controlName));
    }
}
