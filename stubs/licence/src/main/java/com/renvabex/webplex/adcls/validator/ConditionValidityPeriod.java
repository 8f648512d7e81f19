// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.validator;

/** Limits the licence to a period. This build makes no conditions. */
public abstract class ConditionValidityPeriod implements Condition
{
}
