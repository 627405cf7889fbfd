/*
 * Lets the user review and rename an audio spot, preview it with a MediaPlayer, and upload it as a
 * multipart POST on a background thread. onCreateView restores the spot and file from the
 * arguments when the fields are empty, rejects files the player cannot open, and wires the play
 * and send buttons. Sending checks that the shared App connection is open, shows a progress dialog
 * and starts UploadTask. The task streams the form and file, parses the JSON reply, forwards a
 * successful reply over the App connection and posts failures to the main thread, where
 * displayResult also renders results. The player is paused in onPause and released in
 * onDestroyView.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.sync.App;
import json.JsonParser;
import app.models.SpotData;
import app.models.UploadResponse;
import app.util.ToastUtil;

public class SpotUploadFragment extends Fragment {

	/**
	 * Upper bound of the copy buffer in bytes (1 MiB); a smaller file is read with a buffer of its
	 * available size.
	 */
	private static final int MAX_BUFFER_SIZE = 1048576;

	/**
	 * Holds the spot being edited; the name box and the prepared player update its fields in place
	 * before it is serialized as the form part of the upload.
	 */
	private UploadResponse response;
	private File audioFile;
	private ProgressDialog progressDialog;
	private MediaPlayer player;

	public SpotUploadFragment() {
	}

	/**
	 * The arguments written here are what onCreateView reads back when the fragment starts with
	 * empty fields.
	 */
	public SpotUploadFragment(SpotData spot, File file) {
		response  = new UploadResponse(spot);
		audioFile = file;
		Bundle args = new Bundle();
		args.putString("spot", new JsonParser().toJson(spot));
		args.putString("file", file.getPath());
		setArguments(args);
	}

	/**
	 * Splits the player's millisecond duration into whole minutes and leftover seconds; e.g.
	 * 125000 ms gives 125000 / 1000 / 60 = 2 minutes and 125 - 120 = 5 seconds, printed as 2, a
	 * colon, then 05 with the format string's suffix.
	 */
	private String formatDuration() {
		double minutes = Math.floor(player.getDuration() / 1000 / 60);
		double seconds = player.getDuration() / 1000 - (minutes * 60);
		return (int) minutes + ":" + String.format(Locale.getDefault(), "%02d วินาที", (int) seconds);
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// The connection is started here because onSendClick refuses to upload unless App.instance
		// is open.
		if (getActivity() != null)
			App.getInstance((MainActivity) getActivity()).connectIfNeeded();
		if (getActivity() != null)
			getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Re-created by the framework (no-argument constructor), the spot and file come back from the arguments.
		if (response == null) {
			response  = new UploadResponse(new JsonParser().fromJson(requireArguments().getString("spot"), SpotData.class));
			audioFile = new File(requireArguments().getString("file"));
		}

		// The player is needed both for preview and for formatDuration, which the info text below
		// calls, so it is created before any view is filled.
		player = MediaPlayer.create(getActivity(), Uri.fromFile(audioFile.getAbsoluteFile()));
		if (player == null) { // the platform cannot decode the file, so it is no spot
			ToastUtil.showNotice(container, "ตรวจสอบแล้วไม่ใช่ไฟล์ สปอตค่ะ!", 0, true);
			// Returning null leaves the fragment with no view, so none of the buttons below are
			// wired.
			return null;
		}
		// When the player reports prepared, onAudioPrepared copies its duration in milliseconds
		// onto the spot so it travels with the upload form.
		player.setOnPreparedListener(this::onAudioPrepared);

		@SuppressLint("InflateParams")
		View rootView = inflater.inflate(R.layout.mobile_shared_spot, container, false);

		EditText spotNameEditText = rootView.findViewById(R.id.text_name_spot);
		spotNameEditText.setText(response.spot.name);

		String fmt1 = String.format(Locale.getDefault(),"ขนาดไฟล์ : %s \nเวลาไฟล์ : %s", response.spot.size, formatDuration());

		TextView displayData1 = rootView.findViewById(R.id.spot_data_raddy);

		displayData1.setText(fmt1);

		Button audioPlayButton = rootView.findViewById(R.id.button_play_sound);
		audioPlayButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_baseline_play_circle_filled_24, 0, 0);
		audioPlayButton.setText("เล่น");

		audioPlayButton.setOnClickListener(this::onPlayPauseClick);

		Button sendSpotButton = rootView.findViewById(R.id.btn_sent_spot);

		sendSpotButton.setOnClickListener(view -> onSendClick(spotNameEditText, view));

		return rootView;
	}

	/**
	 * Label, colour and icon are chosen from the state before toggling, so they describe what the
	 * next tap does: while playing, the button gets the play icon and green text, then playback
	 * pauses; otherwise it gets the pause icon and red text, then playback starts.
	 */
	private void onPlayPauseClick(View view) {

		int drawPlay  = R.drawable.ic_baseline_play_circle_filled_24;
		int drawPause = R.drawable.ic_baseline_pause_circle_outline_24;

		Button audioPlayButton = (Button) view;

		audioPlayButton.setText(player.isPlaying() ? "เล่น" : "หยุด");
		audioPlayButton.setTextColor(player.isPlaying() ? Color.GREEN : Color.RED);
		audioPlayButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, player.isPlaying() ? drawPlay : drawPause, 0, 0);

		if (player.isPlaying())
			player.pause();
		else
			player.start();
	}

	/**
	 * Single quotes are stripped from the entered name before it is stored; e.g. Tom's Ad becomes
	 * Toms Ad.
	 */
	private void onSendClick(EditText spotNameEditText, View view) {

		response.spot.setName(spotNameEditText.getText().toString().replaceAll("'", ""));

		// Upload only starts when the shared connection is open, because UploadTask relays a
		// successful reply over that same connection.
		if (App.instance != null && App.instance.isOpen()) {

			progressDialog = ProgressDialog.show(getContext(), "อัปโหลดไฟล์สปอต", "กรุณารอกำลังกำเนินการ...!", true);

			new UploadTask().start();
		}
		else
		{
			ToastUtil.showError(view, "เชื่อมต่อ Server ไม่ได้ กรุณาลองใหม่ภายหลัง!", 3, true);
		}

		// The connection state is read again here: if it is open the button stays enabled but is
		// hidden, and if not it stays visible but disabled.
		view.setEnabled((App.instance != null && App.instance.isOpen()));
		view.setVisibility((App.instance == null || !App.instance.isOpen()) ? View.VISIBLE : View.INVISIBLE);
	}

	private void onAudioPrepared(MediaPlayer mp) {
		response.spot.setDuration(String.valueOf(mp.getDuration()));
	}

	private void openUserPage(View view) {

		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse("https://spotportal.example/user"));
		startActivity(i);
	}

	/**
	 * Runs on the main thread via displayResult; on success it hides the name box, shows a summary
	 * of the spot and turns the send button into a link that opens the user page in a browser, and
	 * on failure it shows an error toast.
	 */
	private void showUploadResult(UploadResponse response) {

		progressDialog.dismiss();

		if (response.success) {

			getView().findViewById(R.id.text_name_spot).setVisibility(View.GONE);

			TextView titleUpload = getView().findViewById(R.id.title_upload);
			titleUpload.setTextColor(Color.GREEN);
			titleUpload.setText("อัปโหลดสำเร็จ!");
			titleUpload.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_baseline_cloud_download_24, 0, 0);

			TextView displayData2 = getView().findViewById(R.id.spot_data_raddy);
			Button sendButton     = getView().findViewById(R.id.btn_sent_spot);
			sendButton.setVisibility(View.VISIBLE);
			sendButton.setText("ไปเว็บ SPOT PORTAL");
			sendButton.setEnabled(true);
			sendButton.setOnClickListener(this::openUserPage);

			// These values come from the reply passed in, not from the fragment's field, except
			// the length, which formatDuration still reads from the local player.
			String spotCaption = response.spot.name;
			String SpotId      = response.spot.id;
			String spotLength  = formatDuration();
			String spotSize    = response.spot.size;
			String spotPath    = "https://spotportal.example" + response.spot.path;
			String spotAuthor  = response.spot.author;
			// Only the exact status close selects the first label; any other value, including a
			// different case, selects the second.
			String spotStatus  = response.spot.status.equals("close") ? "ปิด" : "เปิด";

			String fmt2 = String.format(Locale.getDefault(), """
					ชื่อแสดงสปอต: %s

					รหัสของสปอต: %s

					เวลาของสปอต: %s

					ขนาดสปอต: %s

					ที่อยู่ไฟล์สปอต: %s

					เจ้าของสปอต: %s

					สถานะ: %s""", spotCaption, SpotId, spotLength, spotSize, spotPath, spotAuthor, spotStatus);

			displayData2.setText(fmt2);

			displayData2.setTextColor(Color.WHITE);
			displayData2.setTextSize(12f);
			displayData2.setPadding(10, 10, 10, 10);

			// The success toast is posted with a 1 ms delay, so it is queued behind this update on
			// the view's message queue.
			getView().postDelayed(this::showUploadSuccess, 1);
		} else {
			ToastUtil.showError(getView(), "อัปโหลดไฟล์ ไม่สำเร็จ!", 3, true);
		}
	}

	private void showUploadSuccess() {
		ToastUtil.showSuccess(getView(), "อัปโหลดไฟล์สำเร็จ!", 3, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (player != null && player.isPlaying())
			player.pause();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// The player was created in onCreateView, so it is released and cleared with the view; a
		// rebuilt view creates a fresh one.
		if (player != null && player.isPlaying())
			player.pause();

		if (player != null)
			player.release();

		if (player != null)
			player = null;
	}

	/**
	 * Can be called from any thread; it does nothing once the view is gone and otherwise hands the
	 * reply to showUploadResult on the main thread.
	 */
	public void displayResult(UploadResponse response) {

		if (response != null && getView() != null) {

			getView().post(() -> showUploadResult(response));

		}
	}

	/**
	 * Runs off the main thread, so it touches views only through getView().post; it reads the
	 * fragment's audioFile, response and progressDialog.
	 */
	public class UploadTask extends Thread {

		@Override
		public void run() {

			super.run();

			// The header boundary is this string without its two leading dashes, so the
			// Content-Type carries ***** while each part opens with --***** and the body ends with
			// --*****--.
			final String boundary = "--*****";
			final String crlf = "\r\n";

			String boundaryString;
			String closingBoundaryString;

			// opening delimiter of a part, and the closing delimiter written after the last part
			boundaryString        = boundary + crlf;
			closingBoundaryString = crlf + boundary + "--" + crlf;

			try {
				FileInputStream fileInputStream = new FileInputStream(audioFile);

				HttpsURLConnection connection = (HttpsURLConnection) new URL("https://spotportal.example/application/api/mobile/upload").openConnection();

				SSLContext sslContext = SSLContext.getDefault();

				connection.setSSLSocketFactory(sslContext.getSocketFactory());

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");

				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("ENCTYPE", "multipart/form-data");
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary.substring(2));

				DataOutputStream os = new DataOutputStream(connection.getOutputStream());

				os.writeBytes(boundaryString);
				os.writeBytes("Content-Disposition: form-data; name=\"form\"" + crlf);
				os.writeBytes(crlf);

				// Written as UTF-8 bytes so non-ASCII text such as the spot name survives, whereas
				// writeBytes keeps only the low byte of each char.
				os.write(response.toFormData().getBytes(StandardCharsets.UTF_8));

				os.writeBytes(crlf);
				os.writeBytes(boundaryString);

				os.writeBytes("Content-Disposition: form-data; name=\"fileaudio\";" + "filename=\"" + audioFile.getName() + "\"" + crlf);
				os.writeBytes(crlf);

				// Copies the file in chunks of at most MAX_BUFFER_SIZE sized from available();
				// e.g. a 2.5 MiB file goes out as 1 MiB, 1 MiB, then 0.5 MiB. An empty file gives
				// a zero-length buffer and read returns 0, so only the delimiters are sent.
				int bytesAvailable = fileInputStream.available();

				if (bytesAvailable > MAX_BUFFER_SIZE)
					bytesAvailable = MAX_BUFFER_SIZE;

				byte[] buffer = new byte[bytesAvailable];

				int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

				while (bytesRead > 0) {
					os.write(buffer, 0, bytesRead);
					bytesAvailable = fileInputStream.available();
					bytesAvailable = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
					bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
				}

				os.writeBytes(closingBoundaryString);

				// The body is flushed and closed before getInputStream, which sends the request
				// and waits for the reply.
				fileInputStream.close();
				os.flush();
				os.close();

				InputStream is;
				BufferedReader reader;

				StringBuilder sb = new StringBuilder();

				is = new BufferedInputStream(connection.getInputStream());
				reader = new BufferedReader(new InputStreamReader(is));

				String line;

				// Collects the whole reply line by line, ending each line with \n, decoded with
				// the platform default charset.
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}

				reader.close();
				is.close();

				UploadResponse response = new JsonParser().fromJson(sb.toString(), UploadResponse.class);

				// Stops when the reply did not parse or the fragment has no view, since every
				// result handler needs getView().
				if (response == null || getView() == null)
					return;

				// A successful reply is not shown here: its raw JSON is sent over the App
				// connection, and only if that connection is no longer open is an error shown.
				if (response.success) {
					if (App.instance != null && App.instance.isOpen()) {
						App.instance.send(sb.toString());
					} else {
						getView().post(this::showServerError);
					}
				} else {
					getView().post(() -> showUploadFailure(response));
				}

				connection.disconnect();

			} catch (IOException | NoSuchAlgorithmException e) {
				if (getView() == null)
					return;
				getView().post(() -> showException(e));
			}
		}

		/**
		 * Each helper runs on the main thread via post and dismisses the progress dialog before
		 * showing its error toast.
		 */
		private void showServerError() {
			progressDialog.dismiss();
			ToastUtil.showError(getView(), "เชื่อมต่อ Server ไม่ได้ กรุณาลองใหม่ภายหลัง!", 3, true);
		}

		private void showUploadFailure(UploadResponse response) {
			progressDialog.dismiss();
			ToastUtil.showError(getView(), response.message, 3, true);
		}

		private void showException(Exception e) {
			progressDialog.dismiss();
			ToastUtil.showError(getView(), e.getMessage(), 3, true);
		}
	}
}
