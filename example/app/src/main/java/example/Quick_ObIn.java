package example;

import GarriLia.ObFunction.ObVariableGroupX;

/** Input variables of example.Quick (none). */
public class Quick_ObIn extends ObVariableGroupX
{
}
