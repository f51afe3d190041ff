/*
 * Lets a task switch its screen between a loading layout and the normal one.
 */
package com.dradaro.android.nearchat.task.base;

public interface DradaroLayoutSwitcher {
	public void setLoadingLayout();

	public void setNormalLayout();
}
