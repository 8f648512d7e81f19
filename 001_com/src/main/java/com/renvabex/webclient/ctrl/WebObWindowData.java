/*
 * Top-level window for the "com.renvabex.webclient#ObCtrl" control system. Initialising the class
 * loads the listed WebOb*Data control classes, so their factories are registered before any window
 * instance exists. getControlSystem returns the same key those factories are registered under.
 * Each window gets a WebWindowGui at construction. testLogicalEvent runs the owner's event handler
 * for one action code and resets that code to 0 whether the handler finishes or unwinds.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webclient.gui.WebCtrlGui;
import com.renvabex.webclient.gui.WebWindowGui;
import com.renvabex.webplex.WebFrame;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebRequest;
import com.renvabex.webplex.WebUnwindThrow;
import com.renvabex.webplex.WebWindowData;

public class WebObWindowData extends WebWindowData {

    // Loading each control class runs its static block, which registers
    // the control type with the control system.
    static {
        try {
            Class.forName("com.renvabex.webclient.ctrl.WebObGridData");
            Class.forName("com.renvabex.webclient.ctrl.WebObEditData");
            Class.forName("com.renvabex.webclient.ctrl.WebObColumnHeadingData");
            Class.forName("com.renvabex.webclient.ctrl.WebObStaticData");
            Class.forName("com.renvabex.webclient.ctrl.WebObLabelData");
            Class.forName("com.renvabex.webclient.ctrl.WebObPushbuttonData");
            Class.forName("com.renvabex.webclient.ctrl.WebObComboData");
            Class.forName("com.renvabex.webclient.ctrl.WebObStatusbarData");
            Class.forName("com.renvabex.webclient.ctrl.WebObListData");
            Class.forName("com.renvabex.webclient.ctrl.WebObMenubarData");
            Class.forName("com.renvabex.webclient.ctrl.WebObMenuData");
            Class.forName("com.renvabex.webclient.ctrl.WebObMenuitemData");
            Class.forName("com.renvabex.webclient.ctrl.WebObSeparatorData");
            Class.forName("com.renvabex.webclient.ctrl.WebObToolbarData");
            Class.forName("com.renvabex.webclient.ctrl.WebObToolbarbuttonData");
            Class.forName("com.renvabex.webclient.ctrl.WebObCheckboxData");
            Class.forName("com.renvabex.webclient.ctrl.WebObRadiobuttonData");
            Class.forName("com.renvabex.webclient.ctrl.WebObPasswordData");
            Class.forName("com.renvabex.webclient.ctrl.WebObMultilineEditData");
            Class.forName("com.renvabex.webclient.ctrl.WebObSpinEditData");
            Class.forName("com.renvabex.webclient.ctrl.WebObSiteData");
            Class.forName("com.renvabex.webclient.ctrl.WebObBeanData");
        } catch (ClassNotFoundException e0) {
            // A missing class makes this class fail to initialise, so no window can be built while
            // the set of registered controls is incomplete.
            throw new RuntimeException(e0);
        }
    }

    public WebObWindowData(WebPanel a_panel, String a_parm) throws AbortedConstruction {
        super(a_panel, a_parm);
        // Set after super returns, so the GUI object wraps a fully constructed window; before this
        // line m_guiCtrl is null.
        setGuiCtrl(new WebWindowGui(this));
    }


    /**
     * Matches the key each WebOb*Data class passes to registerControlType.
     */
    public String getControlSystem() {
        return "com.renvabex.webclient#ObCtrl";
    }


    private WebCtrlGui m_guiCtrl;

    public WebCtrlGui getGuiCtrl() {
        return m_guiCtrl;
    }

    public void setGuiCtrl(WebCtrlGui a_ctrlGui) {
        m_guiCtrl = a_ctrlGui;
    }

    public ObCharFld enableLogicalEvent(String a_logicalName, boolean a_isEnabled) {
        // Returns an empty field when logical events exist and the name is non-null and non-empty;
        // every other case gives "*Not Found".
        if (m_logicalEvents != null && a_logicalName != null && a_logicalName.compareTo("") != 0)
            return new ObCharFld("");
        return new ObCharFld("*Not Found");
    }

    public ObCharFld testLogicalEvent(int a_code) throws WebUnwindThrow {
        // The code is set on the owner before its handler runs with a null argument. Both the
        // normal exit and the resumed unwind reset it to 0.
        getPanel().getOwner().setCurrentAction(a_code);

        try {
            getPanel().getOwner().eventsHandler(null);
            // Once the owner's web function has returned, the owner is unloaded from the attached
            // site, if there is one.
            if (getPanel().getOwner().getWebFunction().hasReturned() && getAttachedSite() != null) {
                getAttachedSite().unloadChild(getPanel().getOwner());
            }
        } catch (WebUnwindThrow k) {
            // An unwind from the handler is rethrown with an added frame for this call. That frame
            // accepts no user input, and on resume it clears the owner's action and yields the
            // same empty result as the normal path.
            throw new WebUnwindThrow(
                    new WebFrame(getPanel().getOwner().getWebFunction()) {
                        public boolean userInput(WebRequest a_request) {
                            return false;
                        }

                        public Object resume() {
                            WebObWindowData.this.getPanel().getOwner().setCurrentAction(0);
                            return new ObCharFld("");
                        }

                        @Override
                        public String toString() {
                            return "<testLogicalEvent>";
                        }
                    },
                    k
            );
        }

        getPanel().getOwner().setCurrentAction(0);
        return new ObCharFld("");
    }

}
