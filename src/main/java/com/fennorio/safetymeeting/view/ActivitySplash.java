/*
 * Reads the logged-in account and affiliate from the application object, fills the splash layout
 * with one or two logos, and posts a delayed task to the main looper that starts ActivityRoot and
 * finishes this screen. All the work happens in onCreate. The screen keeps no state beyond its
 * views and the pending task.
 */
package com.fennorio.safetymeeting.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.model.Affiliate;

/**
 * Shows the account's and the affiliate's logos for a moment after login, then opens the home
 * screen. The login screen stays under it, so logging out can return there.
 */
public class ActivitySplash extends AppCompatActivity {

	/**
	 * StandIn.splashToHome idles the main looper for two seconds before it expects the splash to
	 * be finishing, so this delay must stay below that.
	 */
	private static final long SPLASH_TIME_MS = 1500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Account account = ((SafetyMeeting) getApplication()).getAccount();
		Affiliate affiliate = ((SafetyMeeting) getApplication()).getAffiliate();
		// Both flags treat a missing account or affiliate as false, so a null from the application
		// ends in the bundled logo instead of a NullPointerException.
		boolean hasAccountLogo = account != null && account.getAccountLogo() != null;
		boolean isGold = affiliate != null && affiliate.isGold();

		// The same precedence as the home screen: the account logo, then a gold affiliate's logo,
		// then the bundled logo. With both logos, the affiliate's is shown under the account's.
		if (hasAccountLogo && isGold) {
			findViewById(R.id.splashLogoSingle).setVisibility(View.GONE);
			findViewById(R.id.splashLogosMultiple).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.splashLogosMultiplePrimary)).setImageBitmap(account.getAccountLogo());
			((TextView) findViewById(R.id.splashLogosMultipleText)).setText(affiliate.getTagString());
			((ImageView) findViewById(R.id.splashLogosMultipleSecondary)).setImageBitmap(affiliate.getLogo());
		} else {
			ImageView logo = (ImageView) findViewById(R.id.splashLogoSingle);
			// Example: an account logo with a non-gold affiliate picks the account logo. No
			// account logo with a gold affiliate picks the affiliate's logo. Neither gives null
			// and the bundled drawable. A gold affiliate whose getLogo is null also falls back to
			// it.
			Bitmap bitmap = hasAccountLogo ? account.getAccountLogo() : (isGold ? affiliate.getLogo() : null);
			if (bitmap != null)
				logo.setImageBitmap(bitmap);
			else
				logo.setImageResource(R.drawable.logo);
		}

		// Because finish() runs right after startActivity, the splash leaves the back stack, so
		// Back from the home screen skips it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(ActivitySplash.this, ActivityRoot.class));
				finish();
			}
		}, SPLASH_TIME_MS);
	}
}
