/*
 * Builds the app's about-the-author screen. onCreate stops any running Player playback.
 * onCreateView inflates the layout, puts an HTML biography into a margin span beside the icon, and
 * routes the social icons and the store, email and site links to this fragment's onClick. onClick
 * picks a helper by view id; each helper builds a view or mailto intent and, where it checks,
 * prefers a specific installed app before falling back to a web URL or doing nothing. Leaving a
 * comment also saves a flag in the default shared preferences.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.MyLeadingMarginSpan2;
import com.velrotia.darbukarhythms.dialog.DialogFullScreenImage;
import com.velrotia.darbukarhythms.player.Player;

import java.util.List;

public class AboutAuthorFragment extends Fragment implements
		View.OnClickListener{


	/**
	 * These URLs become intent data. FACEBOOK_URL serves both as the plain web fallback and as the
	 * target wrapped inside the Facebook deep link.
	 */
	String FACEBOOK_URL = "https://www.facebook.com/sampleauthor";
	String FACEBOOK_PAGE_ID = "sampleauthor";
	/**
	 * The "_u" form is sent only to the Instagram package. INSTAGRAM_URL is the fallback any
	 * browser can open.
	 */
	String INSTAGRAM_URL_U = "http://instagram.com/_u/sampleauthor";
	String INSTAGRAM_URL = "http://instagram.com/sampleauthor";
	String VKONTAKTE_URL = "https://vk.com/sampleauthor";
	String YOUTUBE_URL= "https://www.youtube.com/channel/UC_SAMPLE_CHANNEL_ID";

	Player player;
	Context context;
	SharedPreferences sharedPreferences;

	/**
	 * Scales the bio's left margin in onCreateView: 10 + (int)(dencity*125), so 1.0 gives 135 and
	 * 2.0 gives 260. It is public and never set here, so it stays 1.0 unless set from outside.
	 */
	public float dencity = 1.0f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences and the stored context come from the application context. getActivity()
		// must be non-null, which holds during onCreate.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		context = getActivity().getApplicationContext();
		player = Player.getInstance();
		// Playback is stopped only when the shared Player reports it is playing, so opening this
		// screen silences any rhythm.
		if (player.IsPlay) player.stop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_aboutauthor_sfx, container, false);
		TextView txtForTextSize = (TextView) view.findViewById(R.id.txtForSize);
		float textSize = txtForTextSize.getTextSize();

		// The biography string resource is wrapped in an HTML body and parsed into a Spanned, so
		// tags inside the resource become styling.
		Spanned result2 = Html.fromHtml(
			"<html>\n" +
					"            <head></head>\n" +
					"            <body text=\"#ffffff\" " +
					"style=\"text-align:justify;\">" +
					getResources().getString(R.string.aboutartemuzunov) +
					"</body>\n" +
					"</html>");

		DisplayMetrics displayMetrics = new DisplayMetrics();
		Drawable d = getResources().getDrawable(R.drawable.velrotia_small);
		int leftmargin = 10+(int)(dencity*125);

		ImageView velrotia = (ImageView)view.findViewById(R.id.icon);

		SpannableString string = new SpannableString(result2);
		// The margin span covers the whole text, from 0 to its length, and receives the computed
		// left margin.
		string.setSpan(new MyLeadingMarginSpan2(8, leftmargin), 0, string.length(), 0);

		TextView messageView  = (TextView) view.findViewById(R.id.message_view);
		messageView.setText(string);
		// Size is fixed at 14 dip after the text is set, independent of any size in the layout.
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		// Tapping the small icon shows the full-size drawable in a dialog, through the activity's
		// fragment manager, under a fixed tag.
		velrotia.setOnClickListener(new View.OnClickListener() {
										   public void onClick(View v) {
											   DialogFullScreenImage dialogFullScreenImage =
												   DialogFullScreenImage.newInstance(R.drawable.velrotia_full,
												   getResources().getString(R.string.velrotia));
											   dialogFullScreenImage.show(getActivity().getFragmentManager(), "dialogfullscreenimage");
										   }
									   }
		);
				
		// Each clickable view shares this fragment as its listener, so its id must match a case in
		// onClick or the tap is ignored.
		ImageView imageViewFB = (ImageView)view.findViewById(R.id.imageViewFBVelroTia); 
		imageViewFB.setOnClickListener(this);		
		ImageView imageViewInst = (ImageView)view.findViewById(R.id.imageViewInstagramVelroTia); 
		imageViewInst.setOnClickListener(this);	
		ImageView imageViewVK = (ImageView)view.findViewById(R.id.imageViewVKVelroTia); 
		imageViewVK.setOnClickListener(this);
		ImageView imageViewYoutube = (ImageView)view.findViewById(R.id.imageViewYoutubeVelroTia);
		imageViewYoutube.setOnClickListener(this);
		TextView txtLeaveComment = (TextView) view.findViewById(R.id.btnLeaveComment);
		txtLeaveComment.setOnClickListener(this);
		// The label is underlined across its full length so it reads as a link. The email label
		// below gets the same treatment.
		SpannableString spanStringleavecomment = new SpannableString(getResources().getString(R.string.leavecomment));
		spanStringleavecomment.setSpan(new UnderlineSpan(),0, spanStringleavecomment.length(), 0);
		txtLeaveComment.setText(spanStringleavecomment);
		TextView txtSendEmail = (TextView) view.findViewById(R.id.btnSendEmail);
		txtSendEmail.setOnClickListener(this);
		SpannableString spanStringSendEmail = new SpannableString(getResources().getString(R.string.sendemail));
		spanStringSendEmail.setSpan(new UnderlineSpan(),0, spanStringSendEmail.length(), 0);
		txtSendEmail.setText(spanStringSendEmail);
		TextView txtAppUrl = (TextView)view.findViewById(R.id.txtAppUrl);
		txtAppUrl.setOnClickListener(this);

		// If the package lookup fails, versionName stays empty and the label shows the version
		// prefix with nothing after it.
		String versionName = "";
		try {
			versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("!!!", "Error!");
		}
		TextView txtVersionApp = (TextView)view.findViewById(R.id.txtVersionApp);
		txtVersionApp.setText(getResources().getString(R.string.version)+" "+versionName);

		return view;
	}

	@Override
	public void onClick(View v) {
		Log.d("!!!","onClick");
		// Dispatches on the tapped view's id. An id with no case falls through and does nothing.
		switch(v.getId()){
		case R.id.imageViewFBVelroTia:
			openFBVelroTia();
			break;
		case R.id.imageViewInstagramVelroTia:
			openInstagramVelroTia();
			break;	
		case R.id.imageViewVKVelroTia:
			openVKVelroTia();
			break;	
		case R.id.imageViewYoutubeVelroTia:
				openYoutubeVelroTia();
				break;
		case R.id.btnLeaveComment:
			showDialogLeaveComment();
			break;
		case R.id.btnSendEmail:
			sendEmail();
			break;
			case R.id.txtAppUrl:
				// Opens the author site in whatever app handles a web view intent, with no resolve
				// check first.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-author.example"));
				startActivity(i);
				break;
		}
		
	}

	private void openFBVelroTia() {
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
		String facebookUrl = getFacebookPageURL(getActivity());
		facebookIntent.setData(Uri.parse(facebookUrl));
		startActivity(facebookIntent);
	}

	//method to get the right URL to use in the intent
	public String getFacebookPageURL(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (versionCode >= 3002850) { //newer versions of fb app
				return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
			} else { //older versions of fb app
				return "fb://page/" + FACEBOOK_PAGE_ID;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return FACEBOOK_URL; //normal web url
		}
	}

	private void openInstagramVelroTia(){
		Uri uri = Uri.parse(INSTAGRAM_URL_U);
		Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
		// Pinning the package means startActivity throws ActivityNotFoundException when Instagram
		// is missing. The catch then retries with the generic URL for any handler.
		likeIng.setPackage("com.instagram.android");
		try {
			startActivity(likeIng);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(INSTAGRAM_URL)));
		}
	}

	private void openVKVelroTia(){
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(VKONTAKTE_URL));

		// Verify it resolves
		PackageManager packageManager = getActivity().getPackageManager();
		// An empty handler list makes the tap a silent no-op. No fallback or message is shown.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
		boolean hasNoHandler = activities.isEmpty();
		if (hasNoHandler == true) {
			return;
		}

		// If the VK app is among the handlers, the intent is pinned to it. Otherwise it stays
		// unpinned and the system chooses among the other handlers.
		for (ResolveInfo info: activities) {
			if (info.activityInfo == null) continue;
			if ("com.vkontakte.android".equals(info.activityInfo.packageName)) {
				i.setPackage(info.activityInfo.packageName);
				break;
			}
		}
		startActivity(i);
	}

	private void openYoutubeVelroTia(){
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(YOUTUBE_URL));

		// Verify it resolves
		PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
		boolean hasNoHandler = activities.isEmpty();
		if (hasNoHandler == true) {
			return;
		}

		// Same pinning rule as the VK helper, but preferring the YouTube app.
		for (ResolveInfo info: activities) {
			if (info.activityInfo == null) continue;
			if ("com.google.android.youtube".equals(info.activityInfo.packageName)) {
				i.setPackage(info.activityInfo.packageName);
				break;
			}
		}
		startActivity(i);
	}

	public void sendEmail() {
	    // SENDTO with a mailto URI limits handlers to email apps, and fromParts builds the address
	    // URI.
	    Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
	        Uri.fromParts("mailto","app@sample-author.example", null));
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Darbuka Rhythms");
		String versionName = "";
		try {
			versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("!!!", "Error!");
		}
	    // The body carries the app name and version, which is empty if the lookup failed.
	    sendIntent.putExtra(Intent.EXTRA_TEXT, "Darbuka Rhythms\n" + "Version: " + versionName);

	    // The chooser makes the user pick an email client even when a default exists.
	    startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));
	}


		/**
		 * The store is opened before the flag is written. openGooglePlay reports no outcome, so
		 * pref_leavecomment_answer becomes 1 even when only the toast appeared. commit writes
		 * synchronously.
		 */
		void showDialogLeaveComment() {
			openGooglePlay();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("pref_leavecomment_answer", 1);
			editor.commit();
		}

	/**
	 * Открываем приложение Play Market
	 */
	void openGooglePlay() {
		Intent marketIntent =
				new Intent(Intent.ACTION_VIEW);
		// The market link uses this app's own package name, so it targets this app's listing.
		marketIntent.setData(
				Uri.parse("market://details?id=" + getActivity().getPackageName()));

		// Verify it resolves
		PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(marketIntent, 0);
		boolean isIntentSafe = activities.size() > 0;
		if (isIntentSafe == true) {
			// Start an activity if it's safe
			startActivity(marketIntent);
		}
		else {
			// Fall back to the store web page in a browser
			marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
					getActivity().getPackageName()));

			// Verify it resolves
			activities = packageManager.queryIntentActivities(marketIntent, 0);
			isIntentSafe = activities.size() > 0;
			if (isIntentSafe == true) {
				// Start an activity if it's safe
				startActivity(marketIntent);
			}
			else {
				// Reached only when neither the market scheme nor the web store URL has any
				// handler.
				Toast.makeText(getActivity(), "Could not open Android market, please check if the market app installed or not. Try again later",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
