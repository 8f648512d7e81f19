package example;

import GarriLia.ObFunction.ObVariableGroupX;

/** Output variables of example.Fail (none). */
public class Fail_ObOut extends ObVariableGroupX
{
}
