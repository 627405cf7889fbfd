/*
 * Shows a full-screen list of cars from a CarAdapter in a vertical RecyclerView, and the OK button
 * starts a ConnectThread for the selected car id. The thread is given the LoginFragment that
 * MainActivity currently shows. The adapter holds the selection, so the click handler reads the id
 * when the button is pressed, not when the list is built.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LoginFragment;
import app.ui2.CarAdapter;
import account.ConnectThread;
import app.util.ToastUtil;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

public class CarSelectDialog extends DialogFragment {

    private void sendCarRequest(CarAdapter adapter, View v) {
        // The handler does nothing, not even a toast, unless getActivity() is non-null and MainActivity's
        // currentFragment is a LoginFragment, because that fragment is the object handed to the
        // thread.
        if (getActivity() != null && ((MainActivity) getActivity()).currentFragment instanceof LoginFragment) {
            // An empty id means no car is chosen yet, so only an error toast appears and the
            // dialog stays open for another pick.
            if (!adapter.getSelectedCarId().isEmpty()) {
                LoginFragment loginFragment = (LoginFragment) ((MainActivity) getActivity()).currentFragment;
                new ConnectThread(loginFragment,adapter.getSelectedCarId()).start();
                ToastUtil.showMessage(getView(), "กำลังทำการเชื่อมต่อ ID \uD83D\uDE9A รถแห่: "+adapter.getSelectedCarId(),3,false);
                // The thread is already started when the dialog is dismissed, and getDialog() is
                // null-checked before dismiss is called on it.
                if(getDialog()!=null) getDialog().dismiss();
            } else {
                ToastUtil.showError(getView(), "กรุณาเลือกข้อมูลก่อน เพื่อเชื่อมต่อ ID รถแห่ของคุณค่ะ!",1,false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        View view = inflater.inflate(R.layout.list_car_dislog, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list_car_select);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        CarAdapter carAdapter = new CarAdapter();
        recyclerView.setAdapter(carAdapter);
        View nextActionBtn = view.findViewById(R.id.ok_button);
        // The lambda captures this adapter instance, so the id read on click comes from the list
        // shown in this dialog.
        nextActionBtn.setOnClickListener(v -> sendCarRequest(carAdapter, v));
        return view;
    }
}
