/*
 * Callback a task uses to deliver either its result or its failure, each tagged with the request
 * ID.
 */
package com.dradaro.android.nearchat.task.base;

public interface DradaroTaskLauncher {
	public void executeOk(Object result, Integer requestId);

	public void executeError(Exception e, Integer requestId);
}
