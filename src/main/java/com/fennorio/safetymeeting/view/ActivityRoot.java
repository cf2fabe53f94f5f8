/*
 * Sets up the home screen: it picks a layout by the affiliate's ident, routes its buttons to this
 * class's click handler, and chooses a logo and tagline from the account and the affiliate. Once
 * layout is measured, a one-time pre-draw listener narrows an oversized logo to the logo-text
 * width. A gold affiliate with a resources image gets a custom normal and pressed background on
 * the resources button. Account flags hide the checklist and pre-task buttons, and onClick and the
 * options menu each map an id to the screen it starts.
 */
package com.fennorio.safetymeeting.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Account;
import com.fennorio.safetymeeting.model.Affiliate;

public class ActivityRoot extends AppCompatActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Affiliate affiliate = ((SafetyMeeting) getApplication()).getAffiliate();
		// An affiliate whose ident is 1 gets the root_neca layout and six extra buttons; the null
		// check lets a missing affiliate fall back to the plain layout.
		boolean isNECAAffiliate = affiliate != null && affiliate.getIdent() == 1;

		if (isNECAAffiliate)
			setContentView(R.layout.root_neca);
		else
			setContentView(R.layout.root);

		Button buttonMeetings = findViewById(R.id.buttonMeetings);
		Button buttonDiscussions = findViewById(R.id.buttonDiscussions);
		Button buttonChecklists = findViewById(R.id.buttonChecklists);
		Button buttonPretasks = findViewById(R.id.buttonPretasks);
		Button buttonResources = findViewById(R.id.buttonResources);

		// These buttons are looked up only in the branch that loaded root_neca, so the plain
		// layout is never searched for them.
		if(isNECAAffiliate) {
			Button buttonAccount = findViewById(R.id.buttonAccount);
			Button buttonNECASafetyVideos = findViewById(R.id.buttonNECASafetyVideos);
			Button buttonNECARoundupPodcast = findViewById(R.id.buttonNECARoundupPodcast);
			Button buttonNECAMentalHeath = findViewById(R.id.buttonNECAMentalHeath);
			Button buttonNECASafetyPublications = findViewById(R.id.buttonNECASafetyPublications);
			Button buttonSMASupport = findViewById(R.id.buttonSMASupport);

			// OR-ing UNDERLINE_TEXT_FLAG into the current flags adds an underline and keeps the
			// other paint flags.
			buttonNECASafetyPublications.setPaintFlags(buttonNECASafetyPublications.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			buttonNECAMentalHeath.setPaintFlags(buttonNECAMentalHeath.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			buttonNECARoundupPodcast.setPaintFlags(buttonNECARoundupPodcast.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			buttonNECASafetyVideos.setPaintFlags(buttonNECASafetyVideos.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			buttonSMASupport.setPaintFlags(buttonSMASupport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

			buttonAccount.setOnClickListener(this);
			buttonNECASafetyVideos.setOnClickListener(this);
			buttonNECARoundupPodcast.setOnClickListener(this);
			buttonNECAMentalHeath.setOnClickListener(this);
			buttonNECASafetyPublications.setOnClickListener(this);
			buttonSMASupport.setOnClickListener(this);
		}

		buttonMeetings.setOnClickListener(this);
		buttonDiscussions.setOnClickListener(this);
		buttonChecklists.setOnClickListener(this);
		buttonPretasks.setOnClickListener(this);
		buttonResources.setOnClickListener(this);

		final Affiliate smaAffiliate = ((SafetyMeeting) this.getApplication()).getAffiliate();
		final Account account = ((SafetyMeeting) this.getApplication()).getAccount();

		Bitmap mainLogo = null;
		String tagline = null;

		// Logo priority: an account logo wins and always gets a tagline, naming the affiliate when
		// it is gold; without one, a gold affiliate's logo is used with no tagline; otherwise the
		// bundled logo drawable. A null tagline leaves the tagline view empty.
		if (account != null && account.getAccountLogo() != null) {
			mainLogo = account.getAccountLogo();
			if (smaAffiliate != null && smaAffiliate.isGold()) {
				tagline = "Sponsored by " + smaAffiliate.getName();
			}
			else {
				tagline = "Powered by Safety Meeting App";
			}
		}
		else if (smaAffiliate != null && smaAffiliate.isGold()) {
			mainLogo = smaAffiliate.getLogo();
		}
		else {
			mainLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		}

		final ImageView mainLogoView = findViewById(R.id.rootMainLogo);
		final TextView taglineView =  findViewById(R.id.rootTagline);

		// Final copy so the pre-draw listener below can capture the chosen bitmap.
		final Bitmap mainLogoBitmap = mainLogo;

		mainLogoView.setImageBitmap(mainLogoBitmap);
		taglineView.setText(tagline);

		if (!isNECAAffiliate) {
			final ImageView logoTextView =  findViewById(R.id.rootLogoText);

			ViewTreeObserver vto = logoTextView.getViewTreeObserver();
			// Pre-draw runs after measurement, so the logo-text width is known here; the listener
			// removes itself first, so the scaling runs once.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					logoTextView.getViewTreeObserver().removeOnPreDrawListener(this);
					int width = logoTextView.getMeasuredWidth();
					// The logo view takes the logo-text view's width whether or not the bitmap is
					// scaled.
					mainLogoView.getLayoutParams().width = width;

					Bitmap scaledBitmap = mainLogoBitmap;

					// Only wider bitmaps shrink, keeping the aspect ratio: width 300 and a 600x200
					// logo give factor 0.5 and a 300x100 bitmap; narrower logos keep their size.
					if (mainLogoBitmap.getWidth() > width) {
						double scaleFactor = (1.0 * width) / mainLogoBitmap.getWidth();
						scaledBitmap = Bitmap.createScaledBitmap(mainLogoBitmap, (int)(scaleFactor * mainLogoBitmap.getWidth()), (int)(scaleFactor * mainLogoBitmap.getHeight()), false);
						mainLogoView.setImageBitmap(scaledBitmap);
					}

					// Returning true lets the current frame draw.
					return true;
				}
			});
		}

		if (smaAffiliate != null && smaAffiliate.isGold()) {
			Bitmap resourcesBtnImage = smaAffiliate.getResourcesBtnImage();

			if (resourcesBtnImage != null) {
				// Expects this button's layout background to be a StateListDrawable; its minimum
				// size sets the size of the replacement image.
				StateListDrawable buttonResourcesBg = (StateListDrawable)buttonResources.getBackground();

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(
						resourcesBtnImage,
						buttonResourcesBg.getMinimumWidth(),
						buttonResourcesBg.getMinimumHeight(),
						true);

				Bitmap scaledDimmedBitmap = adjustBitmapBrightness(scaledBitmap);

				BitmapDrawable normalBg = new BitmapDrawable(getResources(), scaledBitmap);
				BitmapDrawable dimmedBg = new BitmapDrawable(getResources(), scaledDimmedBitmap);

				StateListDrawable stateListDrawable = new StateListDrawable();
				// State sets are matched in order, so the pressed entry goes first; the empty set
				// matches every state and would hide it if it were added earlier.
				stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, dimmedBg);
				stateListDrawable.addState(new int[] {}, normalBg);
				buttonResources.setBackgroundDrawable(stateListDrawable);
			}
		}

		// Both buttons stay visible unless a current account turns them off.
		boolean enableChecklists = true;
		boolean enablePretasks = true;
		SafetyMeeting app = (SafetyMeeting) this.getApplication();
		if (app != null) {
			Account currentAccount = app.getAccount();
			if (currentAccount != null) {
				enableChecklists = currentAccount.getChecklistsEnabled();
				enablePretasks = currentAccount.getPretasksEnabled();
			}
		}
		if (!enableChecklists) {
			// GONE also frees the button's space in the layout.
			buttonChecklists.setVisibility(View.GONE);
		}
		if (!enablePretasks) {
			buttonPretasks.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns a new bitmap of the same size and config in which each pixel's red, green and blue
	 * are scaled by BRIGHTNESS and alpha is unchanged; the source is left as it was. The result
	 * backs the pressed state of the resources button.
	 */
	private Bitmap adjustBitmapBrightness(Bitmap galleryBitmap) {
		int w = galleryBitmap.getWidth();
		int h = galleryBitmap.getHeight();

		Bitmap darkGalleryBitmap = Bitmap.createBitmap(w, h, galleryBitmap.getConfig());
		Canvas c = new Canvas();
		c.setBitmap(darkGalleryBitmap);

		Paint paint = new Paint(Color.BLACK);
		c.drawBitmap(galleryBitmap, 0, 0, paint);

		// Each channel is multiplied and truncated: 200 becomes 140, and 255 becomes 178.
		final double BRIGHTNESS = 0.7;

		int a, r, g, b;
		int A, R, G, B;
		int pixel;

		// darken every pixel of the source
		for(int x = 0; x < w; x++) {
			for(int y = 0; y < h; y++) {
				// get pixel color
				pixel = galleryBitmap.getPixel(x, y);
				// retrieve color of all channels
				a = Color.alpha(pixel);
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);
				// scale the color channels by the brightness factor
				R = (int)(BRIGHTNESS * R);
				G = (int)(BRIGHTNESS * G);
				B = (int)(BRIGHTNESS * B);
				// keep the original alpha
				A = a;

				if (R < 0) {
					R = 0;
				}
				else if (R > 255) {
					R = 255;
				}

				if (G < 0) {
					G = 0;
				}
				else if (G > 255) {
					G = 255;
				}

				if (B < 0) {
					B = 0;
				}
				else if (B > 255) {
					B = 255;
				}
				darkGalleryBitmap.setPixel(x, y, Color.argb(A, R, G, B));
			}
		}

		return darkGalleryBitmap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.root_menu, menu);
		return true;
	}

	/**
	 * Menu items start the admin, topic and support screens; other ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		int id = item.getItemId();
		if (id == R.id.root_menu_item_trades) {
			intent = new Intent(this, ActivityAdminCompany.class);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.root_menu_item_employees) {
			intent = new Intent(this, ActivityAdminEmployeeSelection.class);
			Account account = ((SafetyMeeting) this.getApplication()).getAccount();
			// as in onCreate, there may be no account: then there is no right to edit
			boolean canEdit = account != null && account.getCanEditEmployees();
			intent.putExtra("canEdit", canEdit);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.root_menu_item_topics) {
			intent = new Intent(this, ActivityMeetingTopicList.class);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.root_menu_item_account) {
			intent = new Intent(this, ActivityAdminAccount.class);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.root_menu_item_support) {
			intent = new Intent(this, ActivityAdminSupport.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens on start and closes in onStop, so it spans the time this
		// screen is visible.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {

	}


	/**
	 * Starts the screen that matches the clicked button's id; the account and support buttons open
	 * the same screens as the menu items of those names, and ids not listed do nothing.
	 */
	public void onClick(View v) {
		Intent intent = null;

		int id = v.getId();
		if (id == R.id.buttonMeetings) {
			intent = new Intent(ActivityRoot.this, ActivityMeetingSelection.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonDiscussions) {
			intent = new Intent(ActivityRoot.this, ActivityDiscussionSelection.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonChecklists) {
			intent = new Intent(ActivityRoot.this, ActivityChecklistSelection.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonPretasks) {
			intent = new Intent(ActivityRoot.this, ActivityPretaskSelection.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonResources) {
			intent = new Intent(ActivityRoot.this, ActivityResources.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonNECASafetyPublications) {
			intent = new Intent(ActivityRoot.this, ActivityNECASafetyPublications.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonNECARoundupPodcast) {
			intent = new Intent(ActivityRoot.this, ActivityNECASafetyRoundup.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonNECASafetyVideos) {
			intent = new Intent(ActivityRoot.this, ActivityNECASafetyVideos.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonNECAMentalHeath) {
			intent = new Intent(ActivityRoot.this, ActivityNECAMentalHealth.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonAccount) {
			intent = new Intent(ActivityRoot.this, ActivityAdminAccount.class);
			startActivity(intent);
		}
		else if (id == R.id.buttonSMASupport) {
			intent = new Intent(ActivityRoot.this, ActivityAdminSupport.class);
			startActivity(intent);
		}
	}
}
