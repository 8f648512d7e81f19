package com.ixnetor.m3;

/**
 * A Semaphore that is testable in a PlexFunction
 *
 */
public interface M3Semaphore
{

  /**
   * Callers in GarriLia turn an interrupt here into FunctionThreadTerminate.
   */
  void acquire() throws InterruptedException;
  void release();

  // For error logging only
  void setIam(String pIam);
  String getIam();
    
}
