package com.renvabex.webclient;

/**
 * What a control needs to know of the field bound to it.
 */
public interface IField
{
    int getDesignDecimals();

    int getDesignLength();

    String getImplName();

    boolean isCharacter();

    boolean isDate();

    boolean isTime();

    boolean isDouble();

    boolean isEmpty();

    boolean isFixedDecimal();

    boolean isInteger();

    boolean isLong();

    boolean isLongDouble();

    boolean isNumeric();

    boolean isObject();

    boolean isSingle();

    boolean isTimeStamp();
}
