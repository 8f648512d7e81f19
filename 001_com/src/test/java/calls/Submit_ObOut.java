/*
 * Output group with no variables; Submit_ObFnc writes no output.
 */
package calls;

import GarriLia.ObFunction.ObVariableGroupX;

public class Submit_ObOut extends ObVariableGroupX
{
}
