/*
 * Wraps one function call, with its input and output groups and its function, type, language and
 * remote machine settings, as an ObRunnable. When GarriLia runs, it puts this object into the
 * function's user-defined map under M3_OBRUNNABLE and takes the panel and function semaphores from
 * that map. It then releases the panel semaphore and blocks on the function semaphore until
 * another thread releases it. After waking, it may log a slow handoff. It rethrows as
 * FunctionThreadTerminate an interrupt or any exception that another thread set through
 * setEvtHdlrEx. Both semaphores must be in the map before GarriLia is called.
 */
package com.ixnetor.m3;

import GarriLia.ObFunction.ObFunction;
import GarriLia.ObFunction.ObRunnable;
import GarriLia.ObFunction.ObVariableGroup;

import java.util.Map;

public class M3ObRunnable
implements ObRunnable
{

  ////////////////////////////////////////////////////////////////////////////

  public M3ObRunnable(
    ObFunction  fncData,
    ObVariableGroup inParam,
    ObVariableGroup outParam,
    String   strFunction,
    String   strType,
    String   strLanguage,
    String   strRemoteMachine
  )
  {
    
    this.fncData        = fncData;
    this.inParam        = inParam;
    this.outParam       = outParam;
    this.strFunction    = strFunction;
    this.strType        = strType;
    this.strLanguage    = strLanguage;
    this.strRemoteMachine    = strRemoteMachine;

  }

  ////////////////////////////////////////////////////////////////////////////

  public ObVariableGroup getInParam()
  {
    return inParam;
  }
  
  public ObVariableGroup getOutParam()
  {
    return outParam;
  }

  public String getStrFunction() {
    return strFunction;
  }

  public String getStrType() {
    return strType;
  }

  public String getStrLanguage() {
    return strLanguage;
  }

  public String getStrRemoteMachine() {
	return strRemoteMachine;
}

public void ObPostRun(){}

  public boolean  ObPreRun(){return true;}

  /**
   * The order matters: this object is put in the map before the panel semaphore is released, so it
   * is already there for any thread that the release lets through.
   */
  public void  GarriLia()
  {
    
    

    final long startTime = System.currentTimeMillis();
    if(M3PlexLog.getLog().isDebugEnabled())
    {
      if (startTime == 0L)
      {
        M3PlexLog.traceLog("M3 Thread call at:");
        StringBuilder tmp = new StringBuilder();
        for (StackTraceElement traceElement : Thread.currentThread().getStackTrace())
        {
          tmp.append("    ");
          tmp.append(traceElement.toString());
          tmp.append('\n');
        }
        M3PlexLog.traceLog(tmp.toString());
      }
      
    }

    ///////////////////////////////////////////////
    // Share M3ObRunnable with M3_Executable
    //////////////////////////////////////////////
    final Map map = fncData.getUserDefinedMap();
    map.put(FunMapKeys.M3_OBRUNNABLE, this);

    
    // The semaphores are read from the map on every call, not at construction; if the panel entry
    // is missing, the release below fails with a NullPointerException.
    panelSemaphore = (M3Semaphore) map.get(FunMapKeys.M3_PANEL_SEMAPHORE);
    functionSemaphore = (M3Semaphore) map.get(FunMapKeys.M3_FUNCTION_SEMAPHORE);
	// With M3SemaphoreImpl, this release throws M3ThreadException if a permit is already
	// available, so each handoff expects the semaphore to be at zero.
	panelSemaphore.release();
	
	try
	{
	  // This blocks until some other thread releases the function semaphore; an interrupt here is
	  // turned into FunctionThreadTerminate by the catch below.
	  functionSemaphore.acquire();
      /*
       * Log if slow
       */
      if (M3PlexLog.getLog().isDebugEnabled())
      {
        // Measured from the start of GarriLia, including the wait. Over 2000 ms logs ATTN as error,
        // over 1000 ms Slow as error, over 500 ms Slow as info.
        final long runTime = System.currentTimeMillis() - startTime;
        // Example: a runTime of 1500 ms logs Slow as an error, 700 ms logs Slow as info, and 300
        // ms logs nothing.
        if (runTime > 0)
        {
          if (runTime > 2000)
          {
            M3PlexLog.errorLog(runTime + "  <<" + "ATTN" + ">>  " + strFunction + " " + strLanguage + " " + strRemoteMachine);
          }
          else if (runTime > 1000)
          {
            M3PlexLog.errorLog(runTime + "  <<" + "Slow" + ">>  " + strFunction + " " + strLanguage + " " + strRemoteMachine);
          }
          else if (runTime > 500)
          {
            M3PlexLog.infoLog(runTime + "  <<" + "Slow" + ">>  " + strFunction + " " + strLanguage + " " + strRemoteMachine);
          }
          
        }
      }
	    
      // An exception handed in through setEvtHdlrEx while this thread waited ends the call here;
      // the FunctionThreadTerminate constructor also logs it as an error.
      if (evtHdlrEx!=null)
      {
        throw new FunctionThreadTerminate(evtHdlrEx);
      }
	    
	}
	catch (InterruptedException cause)
	{
	  throw new FunctionThreadTerminate(cause);
	}

  }
  
  //====================================================================================
  
  public String getSbmjobOverride()
  {
    return sbmjobOverride;
  }



  public void setSbmjobOverride(String sbmjobOverride)
  {
    this.sbmjobOverride = sbmjobOverride;
  }
 

  //====================================================================================
 
  public void setEvtHdlrEx(Exception evtHdlrEx) 
  {
    // Read only after GarriLia has acquired the function semaphore.
    this.evtHdlrEx = evtHdlrEx;
  }



  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  private ObFunction  fncData;
  private ObVariableGroup inParam;
  private ObVariableGroup outParam;
  private String    strFunction;
  private String    strType;
  private String    strLanguage;
  private String    strRemoteMachine;
  /**
   * Both semaphore fields are filled only inside GarriLia and stay null until its first run.
   */
  private M3Semaphore panelSemaphore;
  private M3Semaphore functionSemaphore;
  private String sbmjobOverride;
  /**
   * This is never reset here, so once it is set, this GarriLia call and every later one end in
   * FunctionThreadTerminate.
   */
  private Exception evtHdlrEx;

}
