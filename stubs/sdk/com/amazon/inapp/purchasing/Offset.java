// Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing): a position in the user's purchase updates: the number of receipts already handed over.
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	public static Offset fromString(String offset) {
		return new Offset(Integer.parseInt(offset));
	}

	@Override
	public String toString() {
		return String.valueOf(position);
	}
}
