/*
 * Counts down outstanding tasks and tells a listener once, when the count reaches zero.
 */
package com.sollario.android.reader.framework.core;

public class PS_Counter {
	public int count = 0;
	private boolean didSucceed = true;
	private CounterListener listener;
	
	public PS_Counter(int count) {
		this.count = count;
	}
	
	public PS_Counter(int count,CounterListener listener){
		this.count = count;
		this.listener = listener;
		// A starting count of zero or less reports at once, with success true.
		if(this.count <= 0){
			listener.finished(didSucceed);
		}
	}
	
	public void dec(boolean success) {
		if(!success) {
			// Failure is sticky: count 2, dec(true), then dec(false) reports finished(false).
			didSucceed = false;
		}
		count--;
		if(listener != null && count <= 0) {
			listener.finished(didSucceed);
			// Clearing the listener stops further dec calls from reporting again.
			listener = null;
		}
	}
	
	public boolean didSucceed() {
		return didSucceed;
	}
	
	public static interface CounterListener {
		public void finished(boolean success);
	}
}
