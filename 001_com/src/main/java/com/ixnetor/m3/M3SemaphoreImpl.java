package com.ixnetor.m3;

import java.util.concurrent.Semaphore;

/**
 * A Semaphore that throws an exception if it is released while tickets are still available.
 * 
 * Warning: overrides the release method of java.util.concurrent.Semaphore.
 */
public class M3SemaphoreImpl
  extends Semaphore implements M3Semaphore
{

  private static final long serialVersionUID = 2971313937208912359L;

  @Override
  public String getIam()
  {
    return iam;
  }

  @Override
  public void setIam(String pIam)
  {
    iam = pIam;
  }

  /**
   * Starts with no permits, so the first acquire blocks until a release.
   */
  public M3SemaphoreImpl()
  {
    super(0);
  }

  /**
   * Test before we release
   */
  @Override
  public void release()
  {
    // Allows at most one permit outstanding: releasing while any permit remains is logged and
    // throws M3ThreadException.
    final int tickets = availablePermits();
    if (tickets == 0)
    {
      super.release();
    }
    else
    {
      M3PlexLog.errorLog(String.format("M3ThreadException on %1$s with %2$d tickets available", getIam(), tickets));
      throw new M3ThreadException(this, tickets);
    }
  }

  @Override
  public void acquire()
      throws InterruptedException
  {
    super.acquire();
  }

  private String iam;
  
}
