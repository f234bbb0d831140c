// Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing): the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String userId;
	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	/**
	 * Holds no request id, unlike the Amazon class, whose responses report one.
	 */
	PurchaseResponse(String userId, PurchaseRequestStatus status, Receipt receipt) {
		this.userId = userId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	@Override
	public String toString() {
		return "PurchaseResponse(" + userId + ", " + status + ", " + receipt + ")";
	}
}
