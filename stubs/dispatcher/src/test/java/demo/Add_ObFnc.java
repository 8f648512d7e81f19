// Stand-in for a generated function: demo.Add sums its inputs and reports the environment it ran in.
package demo;

import GarriLia.ObRTTypes.ObCharFld;
import com.renvabex.webclient.WebObFunction;
import com.renvabex.webplex.WebFrame;

public class Add_ObFnc extends WebObFunction {

    public void GarriLia() {
        Add_ObIn in = (Add_ObIn) m_parameter.m_in;
        Add_ObOut out = (Add_ObOut) m_parameter.m_out;
        int sum = ((Number) in.Nums.getField("A").getData()).intValue() + ((Number) in.Nums.getField("B").getData()).intValue();
        out.Result.getField("Sum").fromString(String.valueOf(sum));
        out.Result.getField("Env").fromString(m_parameter.m_environment);
        m_parameter.setReturningStatus(new ObCharFld(sum < 0 ? "*Negative" : "*Successful"));
    }

    public void resume(WebFrame frame) {
    }
}
