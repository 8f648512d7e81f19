package com.renvabex.webclient;

import GarriLia.ObFunction.ObFunction;

public interface ICallStrategy 
{
  /**
   * Runs the given function; WebClientApp calls its GarriLia directly on the calling thread.
   */
  public void call(ObFunction obj);
}
