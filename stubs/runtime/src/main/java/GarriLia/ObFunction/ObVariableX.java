// Stand-in for the runtime of generated functions: one variable, a set of named fields.
package GarriLia.ObFunction;

import GarriLia.ObRTTypes.ObCharFld;
import GarriLia.ObRTTypes.ObField;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObVariableX {

    /** Fields by name, in marshal order. */
    public Map<String, ObField> m_variable_fields = new LinkedHashMap<String, ObField>();

    /** Adds f under name, which also becomes its implementation name; returns this. */
    public ObVariableX add(String name, ObField f) {
        f.m_implName = name;
        m_variable_fields.put(name, f);
        return this;
    }

    /** Null when there is no such field. */
    public ObField getField(String name) {
        return m_variable_fields.get(name);
    }

    /** The field itself, which must be a character field. */
    public ObCharFld getAsObCharFldField(String name) {
        return (ObCharFld) m_variable_fields.get(name);
    }
}
