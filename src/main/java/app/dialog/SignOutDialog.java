/*
 * Confirmation dialog for signing out that shows the stored phone number and tracking id, read
 * from saved login JSON. Confirming sends a logout event over the app-wide WebSocket and closes
 * the socket. It then clears the stored user data, categories and session user, and switches the
 * host activity to the login screen. With no open socket it only shows a toast and leaves local
 * state as it was. Cancel just dismisses.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import account.LoginResponse;
import session.SessionManager;

import app.sync.App;

import events.LogoutEvent;

import com.google.gson.Gson;

import data.CategoryRepository;

import app.settings.UserPrefs;

import app.ui.LoginFragment;

import org.java_websocket.client.WebSocketClient;

public class SignOutDialog extends DialogFragment {

    private void onConfirmSignOutClick(View view) {

        // App.instance is the shared socket; when it is null or not open, none of the clearing
        // below runs and the user stays signed in locally.
        WebSocketClient socket = App.instance;
        if (socket != null && socket.isOpen()) {

            App.instance.send(new LogoutEvent().build());

            // The static field is read again after sending, so close runs only if it still holds
            // an open socket at that point.
            WebSocketClient socketAfterSend = App.instance;
            if (socketAfterSend != null && socketAfterSend.isOpen()) {
                App.instance.close();
            }

            // ลบข้อมูลผู้ใช้งานจากระบบ
            UserPrefs.getInstance().setMobileUserData("");
            // Categories and the session user are reset along with the emptied stored JSON, so
            // nothing from the old account is left in memory or prefs.
            CategoryRepository.getInstance().setCategories(null);
            SessionManager.getInstance().setUser(null);

            // เปิดหน้าต่าง สำหรับการเข้าระบบ
            if (getActivity() != null) {
                ((MainActivity) getActivity()).switchFragment(new LoginFragment());
            }

            // ปิด ป๊อบอัพ
            dismiss();
        } else {
            Toast.makeText(getContext(), "สถานะไม่ได้เชื่อมต่อ Server กรุณาเปิด-ปิด แอปใหม่ค่ะ!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen, no-title theme; onCreateView then makes the window background transparent
        // so only the inflated layout is visible.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View dialogView = inflater.inflate(R.layout.sign_out_dislog, container, false);

        dialogView.findViewById(R.id.cancel_sign_out).setOnClickListener(this::onCancelSignOutClick);

        String mobileUserData = UserPrefs.getInstance().getMobileUserData();

        Gson gson = new Gson();
        // Expects the saved value to be LoginResponse JSON with data.car present, since the fields
        // below are dereferenced without checks.
        LoginResponse loginResponse = gson.fromJson(mobileUserData, LoginResponse.class);

        // แสดง เบอร์โทร และ ชื่อรถ
        String trackingId = loginResponse.data.car.getTrackingId(loginResponse.mobile);
        // Produces two lines; e.g. mobile 0812 and tracking id T1 give "📳: 0812 " followed by "🚛:
        // T1" on the next line.
        String mobileAndCarId = String.format("📳: %s \n🚛: %s", loginResponse.mobile, trackingId);
        TextView textView = dialogView.findViewById(R.id.mobile_car_id);
        textView.setText(mobileAndCarId);

        // ยืนยัน ออกจากระบบ
        dialogView.findViewById(R.id.ok_sign_out).setOnClickListener(this::onConfirmSignOutClick);

        // สร้าง animation
        ObjectAnimator shapeInAnin = ObjectAnimator.ofFloat(dialogView, View.ALPHA, 0.0f, 1.0f);
        // Fades the whole view in over 500 ms as soon as it is created.
        shapeInAnin.setDuration(500).start();

        return dialogView;
    }

    private void onCancelSignOutClick(View view) {
        dismiss();
    }

}
