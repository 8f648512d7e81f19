package example;

import GarriLia.ObFunction.ObVariableGroupX;

/** Output variables of example.Quick (none). */
public class Quick_ObOut extends ObVariableGroupX
{
}
