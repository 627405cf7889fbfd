/*
 * Hosts the user's web page in a WebView that is signed in by posting the stored username and
 * password, and connects the page to Android: full-screen video through a custom view on the
 * window's decor view, file picking through the activity's result launcher, and downloads through
 * DownloadManager. A file chooser request keeps its callback until the activity delivers the
 * result to onFileChooserResult, which answers it and clears it. A console message of Logout
 * returns to the main menu, as does back navigation once the WebView has no history. Orientation
 * follows the sensor while shown and is locked to portrait again in onDestroy.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import account.LoginResponse;
import app.sync.App;
import json.JsonParser;
import app.settings.UserPrefs;
import app.util.ToastUtil;

public class WebFragment extends Fragment {

	/**
	 * Id of the latest enqueued download; 0 means none was started, which onDestroy uses to decide
	 * whether the receiver was registered.
	 */
	private long                  downloadId       = 0;
	private WebView               webView          = null;
	private ValueCallback<Uri[]>  filePathCallback = null;

	/**
	 * Compares each completion broadcast with downloadId, so only the most recent download
	 * triggers the toast.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId == id) {
				Toast.makeText(getContext(), "Download Completed", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Used as the WebView's download listener: the file name is guessed from the URL,
	 * Content-Disposition and MIME type, and the page's cookies and user agent are copied onto the
	 * request so the server sees the same session.
	 */
	private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

		if (getActivity() == null)
			return;

		String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		request.setTitle(fileName);
		request.setDescription(contentDisposition);
		String cookie = CookieManager.getInstance().getCookie(url);
		request.addRequestHeader("Cookie", cookie);
		request.addRequestHeader("User-Agent", userAgent);
		request.setMimeType(mimeType);

		DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		downloadId = downloadManager.enqueue(request);

		// Registered on every download; each enqueue replaces downloadId, so an earlier download's
		// completion no longer matches.
		getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		if (getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		if (getActivity() != null)
			App.getInstance((MainActivity) getActivity()).connectIfNeeded();

		@SuppressLint("InflateParams") View root = inflater.inflate(R.layout.mobile_web_ako, container, false);

		String loginResponseJson = UserPrefs.getInstance().getMobileUserData();

		LoginResponse response = new JsonParser().fromJson(loginResponseJson, LoginResponse.class);

		webView = root.findViewById(R.id.web_mobile_ako_view);

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		webSettings.setMediaPlaybackRequiresUserGesture(false);

		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);

		// Cached pages are used even when stale; the network is used only when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Uri.encode keeps reserved characters in the credentials from breaking the form fields.
		String userBytes = "mobile_user=" + Uri.encode(response.user.username) + '&' +
				           "mobile_pass=" + Uri.encode(response.user.password);

		webView.postUrl("https://spotportal.example/user", userBytes.getBytes());

		webView.setWebViewClient(new WebViewClient());

		webView.setWebChromeClient(new WebChromeClient() {

			// State for one full-screen session: the view the page supplied, the decor view's UI
			// flags before it was shown, and the callback to notify when it is hidden.
			private View customView;
			private int systemUiVisibility = 0;
			private CustomViewCallback callback;

			@Override
			public void onHideCustomView() {

				super.onHideCustomView();

				if (getActivity() == null)
					return;

				((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);

				// Restores the flags saved in onShowCustomView, then tells the page the custom
				// view is gone.
				getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);

				callback.onCustomViewHidden();
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {

				super.onShowCustomView(view, callback);

				customView = view;

				this.callback = callback;

				if (getActivity() == null)
					return;

				// Saved before switching to immersive mode so onHideCustomView can put the system
				// bars back as they were.
				systemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();

				ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				((FrameLayout) getActivity().getWindow().getDecorView()).addView(customView, params);

				getActivity().getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				if (getActivity() == null)
					return false;

				// Kept on the fragment because the chosen file arrives later through
				// onFileChooserResult, called from the activity.
				WebFragment.this.filePathCallback = filePathCallback;

				Intent intent = fileChooserParams.createIntent();

				// The action and wildcard type set here replace what createIntent built from the
				// page's accept filters, so any openable file can be chosen.
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");

				((MainActivity) getActivity()).activityResultLauncher.launch(intent);

				// Returning true tells WebView the callback will be answered later.
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Every console message is consumed; only one whose text is exactly Logout leaves
				// the page.
				if (cm.message().equals("Logout") && getActivity() != null)
					((MainActivity) getActivity()).switchFragment(new MainMenuFragment());
				return true;
			}
		});

		webView.setDownloadListener(this::startDownload);

		return root;
	}

	public void onFileChooserResult(ActivityResult result) {

		if (result.getResultCode() == Activity.RESULT_OK && filePathCallback != null) {
			Intent intent = result.getData();

			// A successful result without data still answers with an empty array; a cancelled or
			// failed one answers null and shows an error toast.
			Uri[] results = intent != null ? new Uri[]{intent.getData()} : new Uri[]{};
			filePathCallback.onReceiveValue(results);
		} else {
			if (filePathCallback != null)
				filePathCallback.onReceiveValue(null);
			if (getView() != null) {
				ToastUtil.showError(getView(), "คุณยังไม่ได้เลือกไฟล์รูป!", 1, false);
			}
		}

		// Cleared so a late or repeated result cannot answer an already-used callback.
		filePathCallback = null;
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onDestroy() {

		if (getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The receiver is registered only when a download starts, which a nonzero downloadId
		// marks.
		if (getActivity() != null && 0 != downloadId)
			getActivity().unregisterReceiver(downloadReceiver);

		if (webView != null)
			webView.destroy();

		super.onDestroy();
	}

	/**
	 * Requires onCreateView to have run, since webView is used directly.
	 */
	public void handleBack() {
		if (webView.canGoBack())
			webView.goBack();
		else {
			if (getActivity() != null)
				((MainActivity) getActivity()).switchFragment(new MainMenuFragment());
		}
	}
}
