/*
 * Moves values between runtime ObField objects and web edit controls, and registers a factory so
 * the WebPlex server can build this control for the "Edit" type. The static exchangeData routine
 * does the work. It names the control, derives a plain string and an export string from the field,
 * then switches on an op code. Depending on the code it reads the control into the field, writes
 * the field to the control or its grid cell, inserts or removes grid rows, or answers focus and
 * state queries. setValField wraps the field in an IField so the base class can ask about its type
 * when it decides whether a value displays as blank. The list and radio button controls in this
 * package call the same routine with themselves as the data.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObFunction.ObFunction;
import GarriLia.ObPanel.ObCtrlData.ObUserAPI;
import GarriLia.ObRTTypes.ObCharFld;
import GarriLia.ObRTTypes.ObDateFld;
import GarriLia.ObRTTypes.ObDblFld;
import GarriLia.ObRTTypes.ObField;
import GarriLia.ObRTTypes.ObFixedDecFld;
import GarriLia.ObRTTypes.ObIntFld;
import GarriLia.ObRTTypes.ObLongDblFld;
import GarriLia.ObRTTypes.ObLongFld;
import GarriLia.ObRTTypes.ObSglFld;
import GarriLia.ObRTTypes.ObTimeFld;
import GarriLia.ObRTTypes.ObTimeStampFld;

import com.renvabex.webclient.IField;
import com.renvabex.webclient.SetValueAction;
import com.renvabex.webclient.gui.WebCtrlGui;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebCtrlType;
import com.renvabex.webplex.WebEditData;
import com.renvabex.webplex.WebGridData;
import com.renvabex.webplex.WebPlexLog;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WebObEditData extends WebEditData
{
    // code to register our class with the main WebPlex server
    static
    {
        // The static initializer runs once, when the class is first initialised, so this control
        // family can only produce "Edit" controls after the class has been loaded.
        WebCtrlData.registerControlType("com.renvabex.webclient#ObCtrl", "Edit",
            new WebCtrlType() {
                @Override
                public WebCtrlData make(int id, WebCtrlData parent) {
                    return new WebObEditData(id, parent);
                } } );
    }
    
    /**
     * Creates a new WebEdit from the parent container.
     *
     * @param id the id to associate this data to
     * @param parent the parent control
     */
    public WebObEditData (int id, WebCtrlData parent)
    {
        super(id, parent);
        // attach the GUI control for this data
        setGuiCtrl(new WebCtrlGui(this));      
    }
    
    /**
     * Gets the default template for this web control.
     *
     * @return the default template, which is WebEdit
     */
    public String getDefaultTemplate()
    {
        // Subclasses such as the multiline and password controls override this to swap the
        // template and keep the rest of the behaviour.
        return "WebEdit";
    }
    
    /**
     * The current implementation of the GUI-related tasks for the object.
     */
    private WebCtrlGui m_guiCtrl;
    /**
     * Retrieves the GUI control for this object.
     *
     * @return the GUI control for this object.
     */
    public WebCtrlGui getGuiCtrl()
    {
        return m_guiCtrl;
    }
    /**
     * Replaces the controller that getGuiCtrl returns; the constructor installs the first one.
     */
    public void setGuiCtrl(WebCtrlGui ctrl)
    {
        m_guiCtrl = ctrl;
    }
    
    /**
     * Handles different exchange operations depending on the op type.
     *
     * @param op the operation type
     * @param f the field type
     * @return true if successful, false otherwise
     */
    public boolean exchangeData(byte op, ObField f)
    {
        // Passes this instance as the data, so the edit control shares one implementation with the
        // list and radio button controls.
        return exchangeData (this, op, f);
    }
    
    /**
     * This is static so it can be shared by other classes,
     * such as list and radio button.
     */
    static boolean exchangeData(WebEditData data, byte op, ObField f)
    {
        String newValue = null;
        data.getName();
     
        // create a default name if one was not assigned
        if (data.hasDefaultName()) {
            // The default name joins the field's implementation name and the control id, e.g.
            // "Total" and id 12 give "Total12".
            data.setName(f.m_implName + data.getID());
        }
       
        // nothing to exchange without field data
        if (f.getData() == null) {
            // A field with no data object ends every op here with success, before any op is
            // dispatched, including the focus and state queries.
            return true;
        }
        // basic conversion, override the value in some cases below
        newValue = f.toString();
        // exportValue stays equal to the plain string unless the grid branch below reformats a
        // numeric value.
        String exportValue = newValue;
       
        // get exported representation of value using options from the grid itself
        WebCtrlData parent = data.getParent();
        if (parent instanceof WebGridData) {
            WebGridData grid = (WebGridData)parent;
            Locale locale = null;
            if (grid.getExportLang() != null) {
                // The locale is built from the grid's export language code alone; with no export
                // language the default locale's number format is used.
                locale = new Locale(grid.getExportLang());
            }
            // numeric value, use export lang to format number properly
            if (f.getData() instanceof Number) {
                NumberFormat exportNumFormat = null;
                if (locale != null) {
                    exportNumFormat = NumberFormat.getInstance(locale);
                } else {
                    exportNumFormat = NumberFormat.getInstance();
                }
                // disable grouping
                if (exportNumFormat instanceof DecimalFormat) {
                    ((DecimalFormat)exportNumFormat).setGroupingUsed(false);
                }
                // Grouping is switched off first, so in an English locale 1234567.5 exports as
                // "1234567.5" rather than "1,234,567.5".
                exportValue = exportNumFormat.format(f.getData());
            }
        }
       
        switch(op) {
            case 1: // read the control value into the field
            {
                // Inside a grid the input comes from the grid's current cell for this control;
                // otherwise it comes from the control's own value.
                if (parent instanceof WebGridData)
                    newValue = ((WebGridData)data.getParent()).readCell(data);
                else
                    newValue = data.getValue();
                if (f instanceof ObDateFld) {
                    // Blank or whitespace-only input empties the date field and skips all parsing.
                    if (newValue.trim().length() == 0) {
                        f.setEmpty();
                        break;
                    }
                    // fromString is tried first, and the test below decides whether a locale parse
                    // must replace its result.
                    f.fromString(newValue);
                    String dateOnlyEmptyTest = null;
                    String slashRep = newValue.replace('-', '/');
                    boolean isFullDate = false;
                    dateOnlyEmptyTest = slashRep.replace("/", "");
                    // Dashes have become slashes and slashes are then stripped, so a yyyy-MM-dd
                    // value leaves eight characters and counts as a full date; two-digit years or
                    // any dot fail the test.
                    if (dateOnlyEmptyTest.length() == 8) {
                        // eight digits without separators and no dot
                        if (slashRep.indexOf(".") == -1)
                            isFullDate = true;
                    }
                    // If fromString left the field empty, or the input is not a full date, the
                    // slash form is parsed with the locale's default date style, then with the
                    // SHORT style.
                    if (f.isEmpty() || !isFullDate) {
                        try {
                            Date date = DateFormat.getDateInstance().parse(slashRep);
                            f.assign(new ObDateFld(date));
                        } catch (ParseException e) {
                            try {
                                Date date = DateFormat.getDateInstance(DateFormat.SHORT).parse(slashRep);
                                f.assign(new ObDateFld(date));
                            } catch (ParseException e2) {
                                // When both parses fail, the field and the control both receive
                                // the Environment.Default.DateInvalidValue run option of the
                                // owning web function, so the user sees that replacement text.
                                if (slashRep != "") {
                                    
                                    f.assign(new ObDateFld(ObUserAPI.getRunOptionValue((ObFunction)data.getPanel().getOwner().getWebFunction(), new ObCharFld("Environment.Default.DateInvalidValue")).toString()));
                                    data.setValue(ObUserAPI.getRunOptionValue((ObFunction)data.getPanel().getOwner().getWebFunction(), new ObCharFld("Environment.Default.DateInvalidValue")).toString());
                                } else
                                    f.setEmpty();
                            }
                        }
                    }
                } else if (f instanceof ObTimeFld) {
                    if (newValue.trim().length() == 0) {
                        f.setEmpty();
                        break;
                    }
                    // For times, locale parsing with the default style and then SHORT runs only
                    // when fromString leaves the field empty; a failure of both empties the field.
                    // There is no separator test as for dates.
                    f.fromString(newValue);
                    if (f.isEmpty()) {
                        try {
                            Date date = DateFormat.getTimeInstance().parse(newValue);
                            f.assign(new ObTimeFld(date));
                        } catch (ParseException e) {
                            try {
                                Date date = DateFormat.getTimeInstance(DateFormat.SHORT).parse(newValue);
                                f.assign(new ObTimeFld(date));
                            } catch (ParseException e2) {
                                f.setEmpty();
                            }
                        }
                    }
                } else
                    f.fromString(newValue);
                // Every other field type relies on fromString alone.
                break;
            }
            
            case 2: // write the field value to the control
            {
                // Only non-empty date fields whose string form is not ten characters long are
                // rebuilt; a ten-character string is sent unchanged.
                if (!f.isEmpty())
                    if (f instanceof ObDateFld) {
                        // dates are passed between server and client in ISO format (yyyy-MM-dd)
                        if (newValue.length() != 10) {
                            // The value is rebuilt from a Calendar in the default time zone. The
                            // year is padded to four digits and the zero-based month is shifted up
                            // by one. Month and day are padded to two digits, e.g. year 987,
                            // Calendar month 2 and day 5 give "0987-03-05".
                            Calendar cal = Calendar.getInstance();
                            Date d = (Date)f.getData();
                            cal.setTime(d);
                            String year = String.valueOf(cal.get(Calendar.YEAR));
                            String month = String.valueOf(cal.get(Calendar.MONTH)+1);
                            while (year.length() < 4) {
                                year = "0" + year;
                            }
                            if (month.length() == 1) {
                                month = "0" + month;
                            }
                            String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
                            if (day.length() == 1) {
                                day = "0" + day;
                            }
                            newValue = year + "-" + month + "-" + day;
                        }
                    }
                
                // The value field is set first because displaysAsBlank reads it through
                // getValueField; a value it reports as blank is sent as an empty string.
                setValField(data, f);
                if (data.displaysAsBlank(data.getValueField(), newValue))
                    newValue = "";
                // Grid cells receive the display text, the BackgroundColor and Mode state
                // properties, and the export string computed above.
                if (parent instanceof WebGridData)
                    ((WebGridData)data.getParent()).writeCell(data,
                        newValue,
                        data.getStateProperty("BackgroundColor"),
                        data.getStateProperty("Mode"),
                        exportValue);
                else {
                    
                    // For a list, the selection is replaced by a one-element array holding the new
                    // value. The SetValueAction is skipped only when the previous selection had
                    // one element equal to it.
                    if (data instanceof WebObListData) {
                        String[] values = ((WebObListData)data).getValues();
                        String[] current = new String [] {newValue};
                        // this should set the selected items
                        ((WebObListData)data).setMultipleValues(current);
                        if (values != null) {
                            if (values.length == current.length && values[0].equals(current[0])) {
                                break;
                            }
                        }
                        WebPlexLog.traceLog("DEBUG WebObEditData: " + data.getNameID() + " setValue(" + newValue + ") - action sent");
                        data.processAction(new SetValueAction());
                    } else {
                        // The old value is captured before setValue, so the action goes to the
                        // client only when the text changes; a null old value always sends one.
                        String check = data.getValue();
                        data.setValue(newValue);
                        // send no action when the value is unchanged
                        if (check != null && check.equals(newValue)) {
                            break;
                        }
                        WebPlexLog.traceLog("DEBUG WebObEditData: " + data.getNameID() + " setValue(" + newValue + ") - action sent");
                        data.processAction(new SetValueAction());
                    }
                }
                break;
            }
       
            // These op codes do nothing and report success.
            case 3:
            case 4:
            case 6:
            case 7:
                break;
            
            case 5: // insert
            {
                // An insert outside a grid is only logged and still returns true, whereas a remove
                // outside a grid throws.
                if (!(parent instanceof WebGridData)) {
                    WebPlexLog.infoLog("WebEditData: INSERT not in grid");
                    break;
                }
                WebGridData grid = (WebGridData)parent;
                setValField(data, f);
                if (data.displaysAsBlank(data.getValueField(), newValue))
                    newValue = "";
                // Unlike a cell write, an insert also passes the TextColor state property.
                grid.insertCell(data,
                    newValue,
                    data.getStateProperty("TextColor"),
                    data.getStateProperty("BackgroundColor"),
                    data.getStateProperty("Mode"),
                    exportValue);
                break;
            }
       
            case 8: // remove
            {
                if (!(parent instanceof WebGridData))
                    throw new RuntimeException("WebEditData: REMOVE not in grid");
                
                ((WebGridData)parent).removeRow();
                break;
            }
            
            case 9:
            {
                // Ops 9 and 10 call useInvisible on the grid with true or false and return at
                // once; outside a grid they have no effect.
                if (parent instanceof WebGridData)
                    ((WebGridData)parent).useInvisible(true);   
                return true;
            }
            case 10:
            {
                if (parent instanceof WebGridData)
                    ((WebGridData)parent).useInvisible(false);  
                return true;
            }
            
            case 11:
            case 12:
            {
                // Op 11 marks the grid as modified and op 12 clears the mark.
                if (parent instanceof WebGridData)
                    ((WebGridData)parent).setModified(op == 11);
                break;
            }
            
            case 13: // locate
            {
                WebPlexLog.traceLog("LOCATE");
                return true;
            }
            
            case 14: // set focus
            {
                data.setFocus();   
                break;
            }
            
            case 15: // report focus
            {
                // Focus is reported only if the owner says this control has it and, inside a grid,
                // the grid's current row is selected. Only then does the panel record it through
                // setWhoHasFocus.
                boolean hasFocus = data.getPanel().getOwner().hasFocus(data);
                if (hasFocus) {
                    if (parent instanceof WebGridData) {
                        if (!((WebGridData)parent).isRowSelected(((WebGridData)parent).getCurrentRow())) {
                            return false;
                        }
                    }
                    data.getPanel().setWhoHasFocus(hasFocus);
                }
                return hasFocus;
            }
            
            case 16: // visible and editable
            {
                // The check compares strings exactly: the control counts only when Visible is
                // "Yes" and Mode is "Edit".
                return (data.getStateProperty("Visible").equals("Yes")
                    && data.getStateProperty("Mode").equals("Edit"));
            }
            
            default:
                // Any op code not listed above throws, so callers must pass only the codes handled
                // here.
                throw new RuntimeException("Unknown op " + op + " for WebEditData");
        }
        return true;
    }

    /**
     * The adapter holds a reference to fld, so isEmpty reflects the field at each call. The type
     * queries are instanceof tests. isObject is always false, and isNumeric covers fixed decimal,
     * long, integer, double and long double but not single.
     */
    private static void setValField(WebEditData data, final ObField fld)
    {
        data.setValueField(new IField()
        {
            @Override
            public int getDesignDecimals() {
                return fld.getDesignDecimals();
            }

            @Override
            public int getDesignLength() {
                return fld.getDesignLength();
            }

            @Override
            public String getImplName() {
                return fld.m_implName;
            }

            @Override
            public boolean isCharacter() {
                return fld instanceof ObCharFld;
            }

            @Override
            public boolean isDate() {
                return fld instanceof ObDateFld;
            }
            
            @Override
            public boolean isTime() {
                return fld instanceof ObTimeFld;
            }

            @Override
            public boolean isDouble() {
                return fld instanceof ObDblFld;
            }

            @Override
            public boolean isEmpty() {
                return fld.isEmpty();
            }

            @Override
            public boolean isFixedDecimal() {
                return fld instanceof ObFixedDecFld;
            }

            @Override
            public boolean isInteger() {
                return fld instanceof ObIntFld;
            }

            @Override
            public boolean isLong() {
                return fld instanceof ObLongFld;
            }

            @Override
            public boolean isLongDouble() {
                return fld instanceof ObLongDblFld;
            }

            @Override
            public boolean isNumeric() {
                return isFixedDecimal()
                    || isLong()
                    || isInteger()
                    || isDouble()
                    || isLongDouble();
            }

            @Override
            public boolean isObject() {
                return false;
            }

            @Override
            public boolean isSingle() {
                return fld instanceof ObSglFld;
            }

            @Override
            public boolean isTimeStamp() {
                return fld instanceof ObTimeStampFld;
            }
            } );
    }
}
