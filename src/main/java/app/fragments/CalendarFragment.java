/*
 * Shows a calendar page in an embedded WebView and signs in by posting the stored user's
 * credentials as a URL-encoded form body when the view is created. The login record is parsed from
 * the saved user preferences on every view creation. The WebView is destroyed in onDestroy, and
 * the back button swaps the activity back to the main menu fragment.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import account.LoginResponse;
import json.JsonParser;
import app.settings.UserPrefs;

public class CalendarFragment extends Fragment {

	private WebView calendarView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		LoginResponse loginResponse = new JsonParser().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);

		@SuppressLint("InflateParams")
		View root = inflater.inflate(R.layout.mobile_calendar, container, false);

		root.findViewById(R.id.back_app_mobile).setOnClickListener(this::onBackClick);

		calendarView = root.findViewById(R.id.calendar_view);

		calendarView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		WebSettings webSettings = calendarView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);

		String username = loginResponse.user.username;
		String password = loginResponse.user.password;
		// The third form field is whatever the user's androidKey yields when applied to the
		// current session.
		String android  = loginResponse.user.androidKey.apply(loginResponse.session);

		// Each value goes through Uri.encode so that an '&' or '=' inside it cannot split the
		// form; e.g. a password a&b is sent as a%26b.
		String formData = "username=" + Uri.encode(username) + '&'
				        + "password=" + Uri.encode(password) + '&'
						+ "android="  + Uri.encode(android);

		calendarView.postUrl("https://spotportal.example/calendarapi", formData.getBytes());

		// A plain WebViewClient keeps followed links inside this view instead of handing them to
		// an outside browser.
		calendarView.setWebViewClient(new WebViewClient());

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is only assigned in onCreateView, so it is still null here if the view was
		// never built.
		if (calendarView != null)
			calendarView.destroy();
	}

	private void onBackClick(View view) {
		if (getActivity() != null)
			((MainActivity) getActivity()).switchFragment(new MainMenuFragment());
	}
}
