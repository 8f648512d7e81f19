package com.ixnetor.m3;

/**
 * When M3 needs to stop its function threads
 *
 */
public class FunctionThreadTerminate
extends RuntimeException
{

	private static final long serialVersionUID = 2123033602743824862L;

public FunctionThreadTerminate()
  {
    super();
  }
    
  /**
   * The cause is logged as an error as soon as this is built.
   */
  public FunctionThreadTerminate(Throwable cause)
  {
    super(cause);
    M3PlexLog.errorLog(cause, cause.getLocalizedMessage());
  }

}
