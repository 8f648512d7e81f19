/*
 * An output variable group that declares no variables.
 */
package panels;

import GarriLia.ObFunction.ObVariableGroupX;

public class Pnl_ObOut extends ObVariableGroupX
{
}
