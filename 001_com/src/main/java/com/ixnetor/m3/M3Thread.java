package com.ixnetor.m3;

/**
 * Per-thread flags for M3 function threads
 */
public final class M3Thread
{

  /** Allow us to test if this is a function main thread */
  private final static ThreadLocal<Boolean> ON_FUNCTION_THREAD = new ThreadLocal<Boolean>();

  /**
   * Threads that never called setOnThread report false.
   */
  public static boolean onM3Thread()
  {
    Boolean tmp = ON_FUNCTION_THREAD.get();
    if (tmp == null)
    {
      tmp = false;
    }
    return tmp;
  }

  /** Set up as a M3 Main Thread for this JVM Thread */
  public static void setOnThread()
  {
    ON_FUNCTION_THREAD.set(Boolean.TRUE);
  }

  ////////////////////////////////////////////////////////////////////////////

  public static void setSubmitNext()
  {
    SUBMIT_NEXT_CALL.set(Boolean.TRUE);
  }

  /** Returns the flag and clears it */
  public static boolean submitNext()
  {
    // A flag set by setSubmitNext is returned once by the next submitNext on the same thread;
    // later calls return false until set again.
    Boolean tmp = SUBMIT_NEXT_CALL.get();
    if (tmp == null)
    {
      tmp = false;
      SUBMIT_NEXT_CALL.set(tmp);
    }
    else
    {
      SUBMIT_NEXT_CALL.set(false);
    }
    
    return tmp;
    
  }


  ////////////////////////////////////////////////////////////////////////////
 
  /** Share if next call should be a sbmjob */
  private final static ThreadLocal<Boolean> SUBMIT_NEXT_CALL = new ThreadLocal<Boolean>();

}
