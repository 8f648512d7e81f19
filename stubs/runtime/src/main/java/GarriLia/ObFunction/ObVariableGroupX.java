// Stand-in for the runtime of generated functions: variable group whose variables are kept by name.
package GarriLia.ObFunction;

import GarriLia.ObRTTypes.ObField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Variables keyed "<Fn>_<Var>" (e.g. "Fn_Order"), each an ObVariableX or, for several
 * occurrences, an ObVariableX[]. The map order is the marshal order. Generated subclasses have a
 * public no-arg constructor that adds their variables.
 */
public class ObVariableGroupX extends ObVariableGroup {

    public LinkedHashMap<String, Object> m_variablegroup_valiables = new LinkedHashMap<String, Object>();

    /** Adds a variable (ObVariableX or ObVariableX[]) under key and returns it. */
    protected <T> T addVariable(String key, T variable) {
        m_variablegroup_valiables.put(key, variable);
        return variable;
    }

    /** The variable under key; its first occurrence when it has several; null when unknown. */
    public ObVariableX getVariable(String key) {
        Object v = m_variablegroup_valiables.get(key);
        return v instanceof ObVariableX[] ? ((ObVariableX[]) v)[0] : (ObVariableX) v;
    }

    /** Number of fields over all variables and occurrences. */
    public int countFields() {
        return fields().size();
    }

    protected List<ObField> fields() {
        List<ObField> ret = new ArrayList<ObField>();
        for (Object v : m_variablegroup_valiables.values()) {
            for (ObVariableX x : v instanceof ObVariableX[] ? (ObVariableX[]) v : new ObVariableX[] {(ObVariableX) v}) {
                ret.addAll(x.m_variable_fields.values());
            }
        }
        return ret;
    }
}
