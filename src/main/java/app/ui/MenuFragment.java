/*
 * Builds the landscape main menu, wires each button to a screen change through
 * MainActivity.switchFragment, and fades the whole view in over 600 ms. Every handler returns
 * early when the fragment has no activity. Two entries are gated: the public sport screen needs
 * CategoryRepository to hold data, and the live screen needs ConnectivityHelper to report both
 * connected and ready. When a check fails, a toast is shown instead of navigating.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.sync.App;
import network.ConnectivityHelper;
import data.CategoryRepository;
import app.util.ToastUtil;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

public class MenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // connectIfNeeded is only triggered from here while App.instance is still null, so
        // reopening the menu after it is set skips the call; the cast assumes the host activity is
        // MainActivity.
        if (getActivity() != null && App.instance == null) App.getInstance((MainActivity) getActivity()).connectIfNeeded();

        View view = inflater.inflate(R.layout.menu_display, container, false);
        view.findViewById(R.id.logout_server).setOnClickListener(this::onLogoutClick);

        TextView version_code = view.findViewById(R.id.version_code);
        version_code.setText(getString(R.string.ako_d, "AKO 1.1.35"));

        view.findViewById(R.id.public_sport).setOnClickListener(this::openPublicSport);
        view.findViewById(R.id.private_sport).setOnClickListener(this::openPrivateSport);
        view.findViewById(R.id.world_sport_public).setOnClickListener(this::openWorldSportPublic);
        // The lambda hands the root view to the handler, so a warning toast is anchored to the
        // whole menu rather than the tapped button.
        view.findViewById(R.id.web_live_data).setOnClickListener(btn -> openWebLiveData(view, btn));
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(600);
        animator.start();
        return view;
    }

    private void onLogoutClick(View v) {
        logout();
    }

    private void openPublicSport(View v) {
        if (getActivity() == null) return;
        // Null data is the only condition that blocks navigation here; an empty but non-null
        // result still opens OnlineFragment.
        if (CategoryRepository.getInstance().getData() != null) {
            ((MainActivity) getActivity()).switchFragment(new OnlineFragment());
        } else {
            ToastUtil.showMessage(v, "ไม่มีข้อมูล \uD83C\uDF0D เชื่อมต่อ อินเตอร์เน็ตใหม่ แล้วกรุณารออัปเดทสักครู่ค่ะ!", 1, false);
        }
    }

    private void openPrivateSport(View v) {
        if (getActivity() != null) ((MainActivity) getActivity()).switchFragment(new SportPrivateFragment());
    }

    private void openWorldSportPublic(View v) {
        if (getActivity() != null) ((MainActivity) getActivity()).switchFragment(new PublicSportFragment());
    }

    private void logout() {
        if (getActivity() != null) ((MainActivity) getActivity()).showExitDialog();
    }

    private void openWebLiveData(View v, View btn) {
        if (getActivity() == null) return;
        // Both flags must be true; a connection that is up but not yet ready still shows the
        // warning toast.
        if (ConnectivityHelper.getInstance().isConnected() && ConnectivityHelper.getInstance().isReady()) {
            if (getActivity() != null) ((MainActivity) getActivity()).switchFragment(new LiveMusicFragment());
            return;
        }
        ToastUtil.showWarning(v, "กรุณาเชื่อมต่อ \uD83C\uDF0D" +
                        " ปรับสัญญาณอินเตอร์เน็ตใหม่ เพื่อรับข้อมูลถ่ายทอดสด" +
                        " ก่อนค่ะ!",
                1, false
        );
    }
}
