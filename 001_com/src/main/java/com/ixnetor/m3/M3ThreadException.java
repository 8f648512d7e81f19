package com.ixnetor.m3;

/**
 * Thrown when an M3Semaphore is released while it still has tickets available.
 * 
 */
public class M3ThreadException
  extends RuntimeException
{

  /**
   * No message goes to the superclass; getMessage builds it from these fields.
   */
  public M3ThreadException(M3Semaphore semaphore, int tickets)
  {
    this.semaphore = semaphore;
    this.tickets = tickets;
  }

  @Override
  public String getMessage()
  {
    // Built on each call from the current name, e.g. "X with 1 tickets".
    return semaphore.getIam() + " with " + tickets + " tickets";
  }

  private int tickets;
  private M3Semaphore semaphore;
  
  private static final long serialVersionUID = -1305870311013783749L;

}
