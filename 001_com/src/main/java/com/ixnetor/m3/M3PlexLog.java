/*
 * Static front over one log4j Logger obtained for this class. infoLog and errorLog log at info and
 * error level, and both traceLog forms log at debug, with or without a Throwable. Each method
 * returns without logging if getLog() is null, so callers do no null checks of their own.
 */
package com.ixnetor.m3;

import org.apache.log4j.Logger;

public class M3PlexLog
{

  ///////////////////////////////////////////////////////////////////////

  public static void infoLog(
    String strMessage
  )
  {
    if(getLog() == null)
      return;

    (getLog()).info(strMessage);
  }

  ///////////////////////////////////////////////////////////////////////

  public static void traceLog(
    String  strMessage
  )
  {
    if(getLog() == null)
      return;

    (getLog()).debug(strMessage);
  }

  ///////////////////////////////////////////////////////////////////////

  public static void traceLog(
    String  strMessage,
    Throwable except
  )
  {
    if(getLog() == null)
      return;

    (getLog()).debug(strMessage, except);
  }

  ///////////////////////////////////////////////////////////////////////

  public static void errorLog(
    String  strMessage
  )
  {
    if(getLog() == null)
      return;

    (getLog()).error(strMessage);
  }

  ///////////////////////////////////////////////////////////////////////

  public static void errorLog(
    Throwable except,  
    String strMessage
  )
  {
    // The throwable comes first here, the reverse of log4j's error(message, throwable) order used
    // below.
    if(getLog() == null)
      return;

    (getLog()).error(strMessage, except);
  }

  ///////////////////////////////////////////////////////////////////////

  public static Logger getLog()
  {
    // Callers such as M3ObRunnable call isDebugEnabled() on this before building debug text that
    // is costly to make.
    return s_log;
  }

  ///////////////////////////////////////////////////////////////////////

  private final static Logger s_log = Logger.getLogger(M3PlexLog.class);

}
