package com.sollario.pushsdk;

public class Interfaces {

	/***
	 * Listener used for api calls to notify caller of success status
	 */
	public interface SuccessListener
	{
		public void success();
	}
	
	/***
	 * Listener used for api calls to notify caller of completed status
	 */
	public interface FinishedListener
	{
		public void finished(String response);
		/**
		 * Called instead of finished on any failure, with no reason passed.
		 */
		public void cancelled();
	}
	
}
