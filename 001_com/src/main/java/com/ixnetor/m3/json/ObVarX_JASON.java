/*
 * Wraps a CallMap built from the same five arguments and serializes it. A JSONException is logged,
 * then rethrown unchecked, so callers of toJsonx need no checked-exception handling.
 */
package com.ixnetor.m3.json;

import GarriLia.ObFunction.ObVariableGroupX;

import org.json.JSONException;
import com.ixnetor.m3.M3PlexLog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ObVarX_JASON {

    private static final SimpleDateFormat _df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

    static {
        _df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public CallMap _flds;

    public ObVarX_JASON(String callFnc, String callFncTyp, String callFncLang, String callFncLoc, ObVariableGroupX grp) {
        _flds = new CallMap(callFnc, callFncTyp, callFncLang, callFncLoc, grp);
    }

    public String toJsonx() {
        try {
            return _flds.toJSON();
        } catch (JSONException e) {
            M3PlexLog.errorLog(e,"Error serializing Call Map");
            // Rethrown after logging so that a failed serialization does not return a partial or
            // null string.
            throw new RuntimeException(e);
        }
    }
}
