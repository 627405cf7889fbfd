package app.dialog;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.d_2;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import account.LoginResponse;
import account.UserSession;

import core.App;

import events.LogoutEvent;

import m5.e_2;

import model.CategoryRepository;

import app.settings.UserPrefs;

import app.ui.LoginFragment;

import x6.b_2;

/**
 * Confirmation dialog that shows the stored mobile number and tracking id, and logs out over the
 * socket.
 */
public class SignOutDialog extends d_2 {

    private void onConfirmSignOutClick(View view) {

        b_2 mediaPlayer = App.socket;
        // Logout only proceeds while the socket reports connected. Otherwise local data is kept
        // and the user is told to restart the app.
        if (mediaPlayer != null && mediaPlayer.P()) {

            // The logout event is sent before the socket is closed, so the server receives it.
            App.socket.b0(new LogoutEvent().build());

            b_2 mediaPlayer1 = App.socket;
            // The state is checked again after sending, in case the connection dropped meanwhile.
            if (mediaPlayer1 != null && mediaPlayer1.P()) {
                App.socket.g0();
            }

            // ลบข้อมูลผู้ใช้งานจากระบบ
            UserPrefs.getInstance().setMobileUserData("");
            // The stored login, categories and session are cleared before LoginFragment replaces
            // the screen. Code that reads them then sees no logged-in user.
            CategoryRepository.getInstance().setData(null);
            UserSession.getInstance().setData(null);

            // เปิดหน้าต่าง สำหรับการเข้าระบบ
            if (p() != null) {
                LoginFragment signOutFragment = new LoginFragment();
                ((MainActivity) p()).replaceFragment(signOutFragment);
            }

            // ปิด ป๊อบอัพ
            O1();
        } else {
            Toast.makeText(w(), "สถานะไม่ได้เชื่อมต่อ Server กรุณาเปิด-ปิด แอปใหม่ค่ะ!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        Z1(1, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (Q1() != null) {
            Q1().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View dialogView = inflater.inflate(R.layout.sign_out_dislog, container, false);

        dialogView.findViewById(R.id.cancel_sign_out).setOnClickListener(this::onCancelSignOutClick);

        String mobileUserData = UserPrefs.getInstance().getMobileUserData();

        e_2 gson = new e_2();
        // The layout is built from the stored login JSON. Empty user data leaves this null and the
        // next line throws.
        LoginResponse loginResponse = gson.h(mobileUserData, LoginResponse.class);

        // แสดง เบอร์โทร และ ชื่อรถ
        String trackingId = loginResponse.data.car.getTrackingId(loginResponse.mobile);
        // Example output: "📳: <mobile> \n🚛: <trackingId>", shown on two lines.
        String mobileAndCarId = String.format("📳: %s \n🚛: %s", loginResponse.mobile, trackingId);
        TextView textView = (TextView) dialogView.findViewById(R.id.mobile_car_id);
        textView.setText(mobileAndCarId);

        // ยืนยัน ออกจากระบบ
        dialogView.findViewById(R.id.ok_sign_out).setOnClickListener(this::onConfirmSignOutClick);

        // สร้าง animation
        ObjectAnimator shapeInAnin = ObjectAnimator.ofFloat(dialogView, View.ALPHA, 0.0f, 1.0f);
        shapeInAnin.setDuration(500).start();

        return dialogView;
    }

    private void onCancelSignOutClick(View view) {
        O1();
    }

}
