/*
 * The host's part of the Play billing stand-in (com.android.vending.billing.UnpaidBillingService)
 * under Robolectric: install() hands a fresh stand-in to bindService for the billing intent
 * (action com.android.vending.billing.InAppBillingService.BIND, package com.android.vending);
 * answerBuyScreen(activity) plays the Play Store's buy screen for the activity's last purchase
 * flow: it reads the buy intent behind the IntentSender the activity started for a result, takes
 * the stand-in's answer to it (cancelled, unless the test called approveNextPurchase() on the
 * stand-in) and delivers it to the activity's onActivityResult with the flow's request code.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public final class PlayBillingHost {

	private static UnpaidBillingService service;

	private PlayBillingHost() {
	}

	/** Binds the billing intent of the app to a new stand-in, which it answers. */
	public static UnpaidBillingService install(Application app) {
		service = new UnpaidBillingService(app);
		Intent bind = new Intent(UnpaidBillingService.ACTION_BIND)
				.setPackage(UnpaidBillingService.PLAY_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(UnpaidBillingService.PLAY_PACKAGE, UnpaidBillingService.class.getName()),
				service);
		return service;
	}

	/** The stand-in install() bound last, for a test to approve a purchase on. */
	public static UnpaidBillingService service() {
		return service;
	}

	/** Answers the buy screen the activity opened last, through its onActivityResult. */
	public static void answerBuyScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null) {
			throw new IllegalStateException("no buy screen was opened");
		}
		Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent())
				.getSavedIntent();
		Instrumentation.ActivityResult answer = service.answerBuyScreen(buy);
		shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(),
				answer.getResultData());
	}
}
