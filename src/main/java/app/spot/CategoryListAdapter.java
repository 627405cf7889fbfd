package app.spot;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valneza.akomedia.R;

import account.LoginResponse;

import app.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import json.JsonParser;

import app.settings.UserPrefs;

import app.ui.OnlineFragment;

import model.Category;
import data.CategoryRepository;
import model.SpotEntry;

/**
 * List adapter showing the categories.
 * A category only opens on a date chosen for it.
 */
public class CategoryListAdapter
        extends RecyclerView.Adapter<CategoryListAdapter.SpotViewHolder> {
    /* Listener given by client */
    private final OnlineFragment listener;

    /* User ID from the saved mobile user data */
    private final String userKey;

    /* Source data of categories */
    private final ArrayList<Category> items;


    /**
     * Both adapters reverse the repository list, so a position here must mean the same category in
     * DownloadListAdapter, which is built from the position passed to showCategory.
     */
    public CategoryListAdapter(OnlineFragment listener) {
        this.listener = listener;

        // Get music data
        items = new ArrayList<>(CategoryRepository.getInstance().getData().categories);

        // Get user key
        String mobileJson = UserPrefs.getInstance().getMobileUserData();
        // The parsed login data must not be null here; userKey is read straight from it.
        LoginResponse mobile = new JsonParser().fromJson(mobileJson, LoginResponse.class);

        // A null userId makes isAvailableToday throw on every click, because userKey.equals is
        // called on it.
        userKey = mobile.user.userId;

        // Reverse the list order
        Collections.reverse(items);
    }

    /* Callback after item touched */
    private void onItemClick(int position, SpotViewHolder holder, View v) {
        // The date check runs at click time rather than bind time, so a row left on screen past
        // midnight is judged by the new day.
        if (!isAvailableToday(items.get(position))) {
            // If no schedule found with current date not allowed here
            ToastUtil.showError(holder.itemView,
                    "การแห่ ID นี้ 📅 วันนี้ไม่ได้เลือกวันแห่ไว้ กรุณารอวันถัดไป 👩 ค่ะ!",
                    1, false);
            return;
        }

        // The position passed on is an index into the reversed list, not into the repository
        // order.
        listener.showCategory(position);
    }

    /**
     * Entries for this user are taken first; the category's own dates apply only when the user has
     * none, or when the first collected date is empty.
     */
    public boolean isAvailableToday(Category category) {
        ArrayList<String> userDates = new ArrayList<>();

        // Collect the dates chosen for this user
        for (SpotEntry spot : category.devices) {
            // Several entries may match this user; their dates are merged, so duplicate dates do
            // no harm to contains.
            if (userKey.equals(spot.userKey)) {
                userDates.addAll(spot.dates);
            }
        }

        // Only the first collected date is checked for emptiness; an empty string later in the
        // list is just another date that never matches.
        if (userDates.size() > 0 && !userDates.get(0).equals("")) {
            // Return true if user selected current date
            String today = new SimpleDateFormat("MM/dd/yyyy", new Locale("th", "TH")).format(new Date());
            // Stored dates must use the same two-digit month/day/year pattern, e.g. "03/07/2024".
            // The Thai locale can change the year digits on some devices, so the stored year must
            // follow the same calendar.
            return userDates.contains(today);
        } else {
            // Otherwise use the dates of the category itself
            String today = new SimpleDateFormat("MM/dd/yyyy", new Locale("th", "TH")).format(new Date());
            return category.dates.contains(today);
        }
    }

    /**
     * The click lambda captures the bind-time position, which stays correct only while the list is
     * never changed after construction.
     */
    @Override
    public void onBindViewHolder(@NonNull SpotViewHolder holder, int position) {
        // Main title
        holder.titleView.setText(items.get(position).name);

        // Auto scrolling title
        holder.titleView.setSelected(true);

        // Sub title
        holder.descView.setText(items.get(position).description);

        // Auto scrolling description
        holder.descView.setSelected(true);

        // Capture click event
        holder.itemView.setOnClickListener(v -> this.onItemClick(position, holder, v));
    }

    @NonNull
    @Override
    public SpotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_spor_data_down, parent, false);
        return new SpotViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the views of one list row.
     */
    public static class SpotViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descView;

        public SpotViewHolder(View holder) {
            super(holder);

            // Prepare views in list
            titleView = holder.findViewById(R.id.text_music_title);

            // Make scrolling related works
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setSingleLine(true);
            // A limit of -1 makes the marquee repeat forever; it also needs single line and
            // setSelected(true) in bind to scroll.
            titleView.setMarqueeRepeatLimit(-1);

            // Prepare views in list
            descView = holder.findViewById(R.id.text_music_des);

            // Make scrolling related works
            descView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            descView.setSingleLine(true);
            // Same marquee setup as the title: endless repeat, single line.
            descView.setMarqueeRepeatLimit(-1);
        }
    }
}
