package example;

import GarriLia.ObFunction.ObVariableGroupX;

/** Input variables of example.Fail (none). */
public class Fail_ObIn extends ObVariableGroupX
{
}
