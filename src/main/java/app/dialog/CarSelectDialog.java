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
import util.ToastUtil;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

public class CarSelectDialog extends DialogFragment {

    private void sendCarRequest(CarAdapter adapter, View v) {
        // The handler does nothing, not even a toast, unless p() is non-null and MainActivity's
        // currentFragment is a LoginFragment, because that fragment is the object handed to the
        // thread.
        if (p() != null && ((MainActivity) p()).currentFragment instanceof LoginFragment) {
            // An empty id means no car is chosen yet, so only an error toast appears and the
            // dialog stays open for another pick.
            if (!adapter.getSelectedCarId().isEmpty()) {
                LoginFragment loginFragment = (LoginFragment) ((MainActivity) p()).currentFragment;
                new ConnectThread(loginFragment,adapter.getSelectedCarId()).start();
                ToastUtil.showInfo(Y(), "กำลังทำการเชื่อมต่อ ID \uD83D\uDE9A รถแห่: "+adapter.getSelectedCarId(),3,false);
                // The thread is already started when the dialog is dismissed, and Q1() is
                // null-checked before dismiss is called on it.
                if(Q1()!=null) Q1().dismiss();
            } else {
                ToastUtil.showError(Y(), "กรุณาเลือกข้อมูลก่อน เพื่อเชื่อมต่อ ID รถแห่ของคุณค่ะ!",1,false);
            }
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        Z1(1, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Q1() != null) {
            Q1().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        View view = inflater.inflate(R.layout.list_car_dislog, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list_car_select);

        LinearLayoutManager layoutManager = new LinearLayoutManager(w(), LinearLayoutManager.VERTICAL, false);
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
