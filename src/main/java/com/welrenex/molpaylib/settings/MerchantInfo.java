package com.welrenex.molpaylib.settings;

/**
 * The payment gateway's settings and the keys of the result bundle that the library hands back.
 */
public class MerchantInfo {
	/** Result bundle keys: the gateway's transaction id, its status code ("00" paid, "11" failed) and the order id. */
	public static String TXN_ID = "txn_ID";
	/**
	 * Callers read the result bundle with these keys, so renaming them changes what callers find.
	 */
	public static String STATUS_CODE = "status_code";
	public static String ORDER_ID = "order_id";

	/** Where card and bank payments are posted. */
	public static String PAYMENT_URL = "https://payments.example/G/resources/payment.php";
	/** The gateway sends the buyer here when the payment ends, with the result in the query. */
	public static String RETURN_URL = "https://payments.example/G/resources/return.php";
	/** The merchant's stored (tokenized) cards. */
	public static String CARDS_URL = "https://payments.example/G/resources/misc/get_cards.php";
	/**
	 * Sent as merchantID with every payment and every stored-card lookup.
	 */
	public static String MERCHANT_ID = "snapsell";
}
