/*
 * Callbacks fired before a payments request starts and after it ends.
 */
package com.syderia.enforcement.model;

public interface PaymentsManagerNotificationListener {
	public void onPaymentsUpdating(PaymentsManager paymentsManager);
	public void onPaymentsUpdated(PaymentsManager paymentsManager);
}
