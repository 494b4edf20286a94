/*
 * Wraps an IabHelper in static state and runs each billing request inside a short-lived instance
 * of this activity. initialize must be called first: it stores the context and listener, creates
 * the helper and starts setup, moving State from NotInitialize through Initializing to Ready, or
 * back to NotInitialize on failure. purchase, consume and searchInventory, and consumePurchase
 * when a purchase is stored, start this activity with an "action" extra, plus "item" where one is
 * given. onCreate dispatches the matching asynchronous helper call. The listener for that call
 * reports the outcome to the OnStatusListener and, when enabled, to Unity through
 * UnitySendMessage, then finishes the activity.
 */
package com.Welvedor.GoogleInappBilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.pushok.test.R;
import com.unity3d.player.UnityPlayer;

public class Manager extends Activity {
	public static final String TAG = "Google In-app Billing";
	/**
	 * Gates the verbose logging; every initialize call overwrites it.
	 */
	public static boolean THIS_DEBUG = false;
	/**
	 * When true, each outcome is also sent to the Unity object named by UNITY_CLASS; every
	 * initialize call overwrites it.
	 */
	public static boolean UNITY_LIBRARY = true;
	public static String UNITY_CLASS = "GoogleInappBillingHelper";
	
	/**
	 * Values of the "action" extra; onCreate compares against them to choose the helper call.
	 */
	private static final String ACTION_SEARCH_INVENTORY = "search inventory";
	private static final String ACTION_PURCHASE = "purchase";
	private static final String ACTION_CONSUME = "consume";
	private static final String ACTION_CONSUME_PURCHASE = "consume purchase";
	
	/**
	 * Request code handed to launchPurchaseFlow so the helper can recognise the purchase result in
	 * onActivityResult.
	 */
	private static final int RC_REQUEST = 10001;

	private enum State {
	 	NotInitialize, Initializing, Ready
	}

	/**
	 * Guards initialize so a second call during setup or after success does not start setup again.
	 */
	private static State mState = State.NotInitialize;
	
	private static Context mContext = null;
	private static OnStatusListener mOnStatusListener = null;
	private static IabHelper mHelper = null;
	/**
	 * Overwritten by every finished purchase flow, failed ones included; consumePurchase consumes
	 * whatever is held here.
	 */
	private static Purchase mPurchase = null;
	
	/**
	 * Consumes by product id: the started activity first queries the inventory and then consumes
	 * the owned purchase of that item. mContext is only set by initialize, so a prior initialize
	 * call is required.
	 */
	public static void consume(String item) {
		if (THIS_DEBUG) Log.d(TAG, "consume(" + item + ")");
		Intent intent = new Intent(mContext, Manager.class);
		intent.putExtra("action", ACTION_CONSUME);
		intent.putExtra("item", item);
		mContext.startActivity(intent);
	}
	
	public static void consumePurchase() {
		if (THIS_DEBUG) Log.d(TAG, "consumePurchase(" + (mPurchase == null ? null : mPurchase.getSku()) + ")");
		// With no stored purchase the failure is reported at once, with a null item to the
		// listener and an empty string to Unity, and no activity is started.
		if (mPurchase == null) {
			if (mOnStatusListener != null) mOnStatusListener.onConsumeFail(null);
			if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnConsumeFail", "");
			} else {
				Intent intent = new Intent(mContext, Manager.class);
				intent.putExtra("action", ACTION_CONSUME_PURCHASE);
				mContext.startActivity(intent);
				}
	}
	
	public static void dispose() {
		if (THIS_DEBUG) Log.d(TAG, "dispose()");
		// Only resets state when a helper exists; the context and listener are let go with it.
		if (mHelper != null) {
			mState = State.NotInitialize;
			mHelper.dispose();
			mHelper = null;
			mContext = null;
			mOnStatusListener = null;
			}
	}
	
	public static Purchase getPurchase() {
		return mPurchase;
	}
	
	/**
	 * Same as the six-argument form with Unity messaging turned off.
	 */
	public static void initialize(Context context, String base64PublicKey, boolean isDebug, OnStatusListener onStatusListener, boolean isDebugVersion) {
		initialize(context, base64PublicKey, isDebug, onStatusListener, false, isDebugVersion);
	}
	
	public static void initialize(Context context, String base64PublicKey, boolean isDebug, OnStatusListener onStatusListener, boolean isUnity, boolean isDebugVersion) {
		// Both flags are set before the state check, so even a call that is ignored below changes
		// logging and Unity messaging.
		UNITY_LIBRARY = isUnity;
		THIS_DEBUG = isDebugVersion;
		if (THIS_DEBUG) Log.d(TAG, "initialize(" + context + ", " + base64PublicKey + ", " + isDebug + ", " + onStatusListener + ", " + isUnity + ", " + isDebugVersion + ")");
		
		if (mState == State.Initializing) {
			if (THIS_DEBUG) Log.d(TAG, "already initializing.");
		} else if (mState == State.Ready) {
			if (THIS_DEBUG) Log.d(TAG, "already initialized.");
		} else {
			mState = State.Initializing;
			mContext = context;
			mOnStatusListener = onStatusListener;
			// After a failed setup the existing helper is kept and setup is started again on it;
			// only dispose clears it.
			if (mHelper == null) mHelper = new IabHelper(context, base64PublicKey, isDebug);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		      	public void onIabSetupFinished(IabResult result) {
		      		if (result.isSuccess()) {
		      			mState = State.Ready;
		      			if (mOnStatusListener != null) mOnStatusListener.onInitializeSuccess();
		      			if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnInitializeSuccess", "");
		      			} else {
		      				// Returning to NotInitialize lets a later initialize call retry setup.
		      				mState = State.NotInitialize;
		      				if (mOnStatusListener != null) mOnStatusListener.onInitializeFail();
		      				if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnInitializeFail", "");
		      				}
		      		}
		       		});
			}
	}
	
	/**
	 * Entry point for Unity: uses the current Unity activity as context, has no listener and turns
	 * Unity messaging on.
	 */
	public static void initialize(String base64PublicKey, boolean isDebug, boolean isDebugVersion) {
		initialize(UnityPlayer.currentActivity, base64PublicKey, isDebug, null, true, isDebugVersion);
	}
	
	/**
	 * True only after setup has succeeded and before dispose.
	 */
	public static boolean isInitialize() {
		return mState == State.Ready;
	}
	
	public static void purchase(String item) {
		if (THIS_DEBUG) Log.d(TAG, "purchase(" + item + ")");
		Intent intent = new Intent(mContext, Manager.class);
		intent.putExtra("action", ACTION_PURCHASE);
		intent.putExtra("item", item);
		mContext.startActivity(intent);
	}
	
	public static void searchInventory(String item) {
		if (THIS_DEBUG) Log.d(TAG, "searchInventory(" + item + ")");
		Intent intent = new Intent(mContext, Manager.class);
		intent.putExtra("action", ACTION_SEARCH_INVENTORY);
		intent.putExtra("item", item);
		mContext.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper handles the result when it belongs to its purchase flow; anything else goes
		// to the default handling.
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			}
	}
	
	// Back is ignored while a billing request is in progress.
	@Override 
	public void onBackPressed() {
		}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager);
		// Started only through the static request methods, so the intent carries an "action" extra
		// and mHelper must already exist.
		Intent intent = getIntent();
		String action = intent.getStringExtra("action");
		String item = intent.getStringExtra("item");
		if (action.equals(ACTION_SEARCH_INVENTORY)) {
			mHelper.queryInventoryAsync(mOnQueryInventoryFinishedListener);
			} else if (action.equals(ACTION_PURCHASE)) {
				// This activity is passed so the purchase result comes back through its
				// onActivityResult; the developer payload is empty.
				mHelper.launchPurchaseFlow(this, item, RC_REQUEST, mOnIabPurchaseFinishedListener, "");
				} else if (action.equals(ACTION_CONSUME)) {
					mHelper.queryInventoryAsync(mOnConsumeQueryInventoryFinishedListener);
					} else if (action.equals(ACTION_CONSUME_PURCHASE)) {
						// Consumes the purchase stored by the last purchase flow.
						mHelper.consumeAsync(mPurchase, mOnConsumeFinishedListener);
						}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed here as well as in onBackPressed, so the activity cannot be
		// closed before the listener finishes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
			}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reports by the consumed purchase's product id and finishes the activity whether or not
	 * consuming succeeded.
	 */
	private IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				String item = purchase.getSku();
				if (THIS_DEBUG) Log.d(TAG, "onConsumeFinished(" + item + ")");
				if (result.isFailure()) {
					if (mOnStatusListener != null) mOnStatusListener.onConsumeFail(item);
					if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnConsumeFail", item);
					} else {
						if (THIS_DEBUG) {
							Log.d(TAG, "* Consume.");
							Log.d(TAG, purchase.toAllString());
							}
						if (mOnStatusListener != null) mOnStatusListener.onConsumeSuccess(item);
						if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnConsumeSuccess", item);
						}
				Manager.this.finish();
				}
			};
	
	/**
	 * Fails when the query failed or the inventory holds no purchase of the requested item;
	 * otherwise chains into the consume listener, which finishes the activity.
	 */
	private IabHelper.QueryInventoryFinishedListener mOnConsumeQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				String item = getIntent().getStringExtra("item");
				if (THIS_DEBUG) Log.d(TAG, "onConsumeQueryInventoryFinished(" + item + ")");
				if (result.isFailure() || inventory.getPurchase(item) == null) {
					if (mOnStatusListener != null) mOnStatusListener.onConsumeFail(item);
					if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnConsumeFail", item);
					Manager.this.finish();
					return;
					}
				mHelper.consumeAsync(inventory.getPurchase(item), mOnConsumeFinishedListener);
				}
			};
			
	/**
	 * Reports success only when the requested item is owned, then finishes the activity in both
	 * cases.
	 */
	private IabHelper.QueryInventoryFinishedListener mOnQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				String item = getIntent().getStringExtra("item");
				if (THIS_DEBUG) Log.d(TAG, "onQueryInventoryFinished(" + item + ")");
				Purchase purchase = null;
				// Short-circuit evaluation means purchase is assigned only when the query
				// succeeded.
				if (result.isFailure() || (purchase = inventory.getPurchase(item)) == null) {
					if (mOnStatusListener != null) mOnStatusListener.onQueryInventoryFail(item);
					if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnQueryInventoryFail", item);
					} else {
						if (THIS_DEBUG) {
							Log.d(TAG, "* Purchase.");
							Log.d(TAG, purchase.toAllString());
							}
						if (mOnStatusListener != null) mOnStatusListener.onQueryInventorySuccess(item);
						if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnQueryInventorySuccess", item);
						}
				Manager.this.finish();
				}
			};
	
	private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Stored before the result is checked, so a failed flow replaces any earlier purchase
			// held for consumePurchase.
			mPurchase = purchase;
			// The item comes from the launching intent, so a failure still reports the product id
			// that was requested.
			String item = getIntent().getStringExtra("item");
			if (THIS_DEBUG) Log.d(TAG, "onIabPurchaseFinished(" + item + ")");
			if (result.isFailure()) {
				if (mOnStatusListener != null) mOnStatusListener.onPurchaseFail(item);
				if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnPurchaseFail", item);
				} else {
					if (THIS_DEBUG) {
						Log.d(TAG, "* Purchase.");
						Log.d(TAG, purchase.toAllString());
						}
					if (mOnStatusListener != null) mOnStatusListener.onPurchaseSuccess(item);
					if (UNITY_LIBRARY) UnityPlayer.UnitySendMessage(UNITY_CLASS, "OnPurchaseSuccess", item);
					}

			Manager.this.finish();
			}
		};
		
	/**
	 * Receives the same outcomes that are sent to Unity; onConsumeFail gets null from
	 * consumePurchase when no purchase is stored.
	 */
	public interface OnStatusListener {
		void onConsumeFail(String item);

		void onConsumeSuccess(String item);

		void onInitializeFail();
		
		void onInitializeSuccess();
		
		void onPurchaseFail(String item);
		
		void onPurchaseSuccess(String item);

		void onQueryInventoryFail(String item);
		
		void onQueryInventorySuccess(String item);
	}
}
