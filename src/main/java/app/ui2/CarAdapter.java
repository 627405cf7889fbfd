/*
 * Reads the car list out of the login JSON kept in UserPrefs and shows one row per car. A tap
 * moves the single selection and redraws only the old and new rows, and getSelectedCarId turns the
 * selection into a car id.
 */
package app.ui2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valneza.akomedia.R;

import java.util.List;

import account.LoginResponse;
import app.model.CarItem;
import app.settings.UserPrefs;
import json.JsonParser;

/**
 * Lists the cars of the stored login for CarSelectDialog; a tap selects one car, whose id the
 * dialog reads when OK is pressed.
 */
public class CarAdapter extends RecyclerView.Adapter<CarAdapter.CarViewHolder> {

    private final List<CarItem> cars;
    /**
     * -1 means no car is chosen yet. Any other value is a row position into cars.
     */
    private int selectedIndex = -1;

    public CarAdapter() {
        LoginResponse login = new JsonParser().fromJson(UserPrefs.getInstance().getMobileUserData(), LoginResponse.class);
        cars = login.data.cars.items;
    }

    /** The id of the chosen car, or "" while none is chosen. */
    public String getSelectedCarId() {
        return selectedIndex < 0 ? "" : cars.get(selectedIndex).carId;
    }

    private void selectCar(int position) {
        // The old position is kept so its green tint can be cleared. On the first tap previous is
        // -1, so only the new row is redrawn.
        int previous = selectedIndex;
        selectedIndex = position;
        if (previous >= 0) notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public CarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_car_data, parent, false);
        return new CarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CarViewHolder holder, int position) {
        CarItem car = cars.get(position);
        holder.carIdText.setText(car.carId);
        holder.carLabelText.setText(car.brand + " " + car.label + " " + car.color);
        // The chosen row is tinted green.
        holder.itemView.setBackgroundColor(position == selectedIndex ? Color.argb(50, 0, 255, 0) : Color.TRANSPARENT);
        // The listener captures the position this holder was bound with, so a tap selects that
        // row.
        holder.itemView.setOnClickListener(v -> selectCar(position));
    }

    @Override
    public int getItemCount() {
        // The row count is the size of the parsed list that selectedIndex also indexes into.
        return cars.size();
    }

    static class CarViewHolder extends RecyclerView.ViewHolder {
        final TextView carIdText;
        final TextView carLabelText;

        CarViewHolder(View view) {
            super(view);
            carIdText = view.findViewById(R.id.text_car_id);
            carLabelText = view.findViewById(R.id.text_car_label);
        }
    }
}
