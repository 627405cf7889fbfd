/*
 * Shows the block-user layout, first asking the shared App to connect when no App instance exists
 * yet.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import app.sync.App;

public class BlockUserFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host activity to be a MainActivity, and the connect request is
        // made only while App.instance is null and an activity is attached.
        if (getActivity() != null && App.instance == null) {
            App.getInstance((MainActivity) getActivity()).connectIfNeeded();
        }
        View rootView = inflater.inflate(R.layout.blockuser_layout, container, false);
        return rootView;
    }
}
