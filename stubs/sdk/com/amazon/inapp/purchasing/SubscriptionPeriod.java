// Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing): the period of a subscription; no end date while it runs.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

	private final Date startDate, endDate;

	public SubscriptionPeriod(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
