/*
 * Exception type for task failures that carries either a server error code or a wrapped cause,
 * plus a free value field.
 */
package com.dradaro.android.nearchat.task.base;

public class DradaroException extends Exception {
	public int errorCode;
	public Object value;

	public DradaroException() {

	}

	public DradaroException(Exception e) {
		super(e);
		this.setStackTrace(e.getStackTrace());
	}

	public DradaroException(int errorCode) {
		this.errorCode = errorCode;
	}
}
