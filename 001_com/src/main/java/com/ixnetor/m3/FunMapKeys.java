/*
 * Keys into a function's user-defined map, used by M3ObRunnable.
 */
package com.ixnetor.m3;

public enum FunMapKeys {
	
	M3_OBRUNNABLE,	
	M3_PANEL_SEMAPHORE,
	M3_FUNCTION_SEMAPHORE,
	M3_PGM_MESSAGE_QUEUE,
	M3_SUBMIT_JOB,
	M3_EXT_FUN_RTN_CDE	
	
}
