package com.beltetor.sdk.listener;

/**
 * Receive notifications about the progress of a voucher redemption
 * 
 */
public interface VoucherRedemptionListener extends GetJarListener {
	/**
	 * Called when a voucher redemption has been submitted to the server and
	 * will be processed
	 * 
	 * @param voucherCode
	 *            the voucher code
	 */
	public void redeemStarted(String voucherCode);

	/**
	 * Called when a voucher redemption failed
	 * 
	 * @param voucherCode
	 *            the voucher code
	 * @param reason
	 *            the failure reason
	 */
	public void redeemFailed(String voucherCode, FailureReason reason);

	/**
	 * Called when a voucher redemption succeeded
	 * 
	 * @param voucherCode
	 *            the voucher code
	 * @param packageName
	 *            the name of the package redeemed
	 * @param appTitle
	 *            the title of the app redeemed
	 * @param licenseKey
	 *            the GetJar License Key for the app redeemed
	 */
	public void redeemSucceeded(String voucherCode, String packageName, String appTitle, String licenseKey);

	/**
	 * Voucher redemption failure reasons
	 */
	public static enum FailureReason {
		/**
		 * The SDK was unable to contact the server to submit the voucher
		 */
		NETWORK,
		/**
		 * The voucher entered was not valid
		 */
		INVALID_VOUCHER,
		/**
		 * The voucher has been redeemed before by this user
		 */
		ALREADY_REDEEMED,
		/**
		 * The voucher could not be redeemed by this user for a game they
		 * already own
		 */
		ALREADY_LICENSED,
		/**
		 * A program error occurred when redeeming the voucher
		 */
		GENERAL
	}
}
