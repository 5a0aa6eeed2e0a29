/*
 * Callback interface through which a data update manager reports update checks, loading progress
 * in steps, completion and finalization to a delegate, and asks it one boolean question.
 */
package com.cyvara.android.DataManagement;

public interface DataUpdateManagerDelegate {
	public boolean loadDataEvenIfNotNew();
	public void dataUpdateManagerDidFindNewFileUpdateList(boolean didFindNewFileUpdateList);
	public void dataUpdateManagerWillBeginLoadingFiles(int fileCount);
	public void dataUpdateManagerDidMakeProgressLoadingData(int step, int totalSteps);
	public void dataUpdateManagerDidFinishLoadingData();
	public void dataUpdateManagerDidFinalizeData();
	/**
	 * Implementations may throw InterruptedException, so any caller must catch or propagate it.
	 */
	public void dataUpdateManagerFinishedExecuting() throws InterruptedException;
	public void setDebugText(String debugText);
}
