/*
 * A test activity that drives the Manager billing helper and logs each status callback it
 * receives. It initializes Manager in onCreate with itself as listener and releases it with
 * Manager.dispose in onDestroy. A purchase button click derives the product id from the clicked
 * view's resource name and asks Manager to buy it. A successful purchase is consumed at once, so
 * the same item can be bought again.
 */
package com.Welvedor.GoogleInappBilling;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.pushok.test.R;

public class Main extends Activity implements Manager.OnStatusListener {
	public static final String[] ITEMS = new String[] {
			"realmoto_g_oil100",
			"realmoto_g_oil500",
			"realmoto_g_oil1020",
			"realmoto_g_oil2080",
			"realmoto_g_oil5500",
			"realmoto_g_oil12000",
	};
	
	private static final String BASE64_PUBLIC_KEY = "?????";

	@Override
	public void onConsumeFail(String item) {
		Log.d(Manager.TAG, "onConsumeFail(" + item + ")");
	}

	@Override
	public void onConsumeSuccess(String item) {
		Log.d(Manager.TAG, "onConsumeSuccess(" + item + ")");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The five-argument overload turns Unity messaging off, so results reach only this
		// activity's listener methods; both debug flags are on.
		Manager.initialize(this, BASE64_PUBLIC_KEY, true, this, true);
	}
	
	@Override
	protected void onDestroy() {
		Manager.dispose();
		super.onDestroy();
	}
	
	@Override
	public void onInitializeFail() {
		Log.d(Manager.TAG, "onInitializeFail()");
	}

	@Override
	public void onInitializeSuccess() {
		Log.d(Manager.TAG, "onInitializeSuccess()");
	}

	public void onPurchaseClick(View view) {
		// Takes the part of the resource name after the first "__", e.g. an id named
		// buy__realmoto_g_oil100 yields realmoto_g_oil100; a button id without "__" makes index 1
		// throw ArrayIndexOutOfBoundsException.
		String name = getResources().getResourceName(view.getId()).split("__")[1];
		Log.d(Manager.TAG, "onPurchaseClick(" + name + ")");
		Manager.purchase(name);
	}

	@Override
	public void onPurchaseFail(String item) {
		Log.d(Manager.TAG, "onPurchaseFail(" + item + ")");
	}

	@Override
	public void onPurchaseSuccess(String item) {
		Log.d(Manager.TAG, "onPurchaseSuccess(" + item + ")");
		// Consumes the Purchase that Manager stored when the purchase flow finished.
		Manager.consumePurchase();
		}

	@Override
	public void onQueryInventoryFail(String item) {
		Log.d(Manager.TAG, "onQueryInventoryFail(" + item + ")");
	}

	@Override
	public void onQueryInventorySuccess(String item) {
		Log.d(Manager.TAG, "onQueryInventorySuccess(" + item + ")");
	}
}
