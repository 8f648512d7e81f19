/*
 * Records one call's function name, type, language and location together with a snapshot of an
 * input variable group, and renders it all as JSON. The constructor copies each variable's fields
 * into a nested map keyed by variable name, then field name, turning any Date value into a UTC
 * string through the shared formatter. toJSON then builds an object from the bean getters and adds
 * the nested map under the key "obIn".
 */
package com.ixnetor.m3.json;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObField;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CallMap {

    /**
     * Shared by every CallMap and used only while holding its lock; dates keep minute precision
     * only (seconds are dropped) and the offset always prints as +0000.
     */
    public static final SimpleDateFormat _df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

    static {
        // Without this the formatter would use the JVM's default zone, so the same instant would
        // print differently on different hosts.
        _df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private String callFnc;
    private String callFncTyp;
    private String callFncLang;
    private String callFncLoc;
    /**
     * Outer key is the variable name and inner key the field name; values are the field data as
     * given, except Dates, which are stored as formatted strings.
     */
    private Map<String, Map<String, Object>> _obin = new HashMap<String, Map<String, Object>>();


    public CallMap(String fnc, String typ, String lang, String loc, ObVariableGroupX grp) {
        this.callFnc = fnc;
        this.callFncTyp = typ;
        this.callFncLang = lang;
        this.callFncLoc = loc;

        // The group is read once, here, so fields added to it later do not show up in the JSON.
        parseObIn(grp);
    }

    public String getCallFnc() {
        return callFnc;
    }

    public String getCallFncTyp() {
        return callFncTyp;
    }

    public String getCallFncLang() {
        return callFncLang;
    }

    public String getCallFncLoc() {
        return callFncLoc;
    }

    /**
     * Returns the live map, so changes made through it alter later toJSON output.
     */
    public Map<String, Map<String, Object>> obIn() {
        return _obin;
    }

    private void parseObIn(ObVariableGroupX grp) {
        // The raw casts are unchecked, so an entry of another type fails only when its key or
        // value is read.
        for (Map.Entry<String, ObVariableX> iVariableX : (Set<Map.Entry<String, ObVariableX>>) (Set) grp.m_variablegroup_valiables.entrySet()) {
            String key = iVariableX.getKey();
            ObVariableX var = iVariableX.getValue();
            Map<String, Object> curVar = new HashMap<String, Object>();
            // Stored before its fields are filled, so a variable with no fields still appears as
            // an empty object.
            _obin.put(key, curVar);
            for (Map.Entry<String, ObField> objField : (Set<Map.Entry<String, ObField>>) (Set) var.m_variable_fields.entrySet()) {
                Object data = objField.getValue().getData();
                if (data instanceof Date) {
                    // SimpleDateFormat keeps mutable state, so concurrent format calls on the one
                    // shared instance must be serialized.
                    synchronized (_df) {
                        data = _df.format((Date) data);
                    }
                }
                curVar.put(objField.getKey(), data);
            }
        }
    }

    public String toJSON() throws JSONException {
        // org.json builds this from the public getX methods, giving keys such as callFnc; obIn()
        // has no get prefix, so it is added by hand below.
        JSONObject root = new JSONObject(this);
        JSONObject map = new JSONObject();
        for (Map.Entry<String, Map<String, Object>> curMap : _obin.entrySet()) {
            map.put(curMap.getKey(), new JSONObject(curMap.getValue()));
        }
        root.put("obIn", map);
        return root.toString();
    }
}
