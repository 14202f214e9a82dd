/*
 * Unchecked exception that CrashHandler answers by logging out instead of reporting a crash.
 */
package com.elvilor.s520watch.utils;

/**
 * Thrown when the session expired and logging in again failed.
 */
public class OperateTimeOutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OperateTimeOutException(String message) {
		super(message);
	}
}
