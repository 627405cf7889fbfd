package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.valneza.akomedia.MainActivity;
import com.valneza.akomedia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.fragments.MainMenuFragment;
import app.settings.UserPrefs;
import data.CategoryRepository;
import model.Category;
import session.SessionManager;

/**
 * One camera row per project of CategoryRepository on the car home. A tap remembers the row and
 * takes a photo into a FileProvider file through MainActivity's activityResultLauncher; on
 * RESULT_OK MainActivity calls MainMenuFragment.processSelectedImage, which reads getImageUri and
 * selectedIndex. Each row shows how many photos of this car the server has confirmed for the
 * project, counted by App under the key "carId_projectName".
 */
public class CameraPhotoAdapter extends RecyclerView.Adapter<CameraPhotoAdapter.CameraViewHolder> {

    private final MainMenuFragment host;
    private final List<Category> categories;
    public int selectedIndex = -1;
    private Uri imageUri;

    public CameraPhotoAdapter(MainMenuFragment host) {
        this.host = host;
        // Until the first sync there are no projects, and App rebuilds this adapter after it.
        categories = CategoryRepository.getInstance().getData() == null
                ? new ArrayList<>() : CategoryRepository.getInstance().getData().categories;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    private void takePhoto(int position) {
        if (host.getActivity() == null) return;
        selectedIndex = position;
        File photo = new File(host.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_photo.jpg");
        imageUri = FileProvider.getUriForFile(host.getActivity(), "com.valneza.akomedia.provider", photo);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((MainActivity) host.getActivity()).activityResultLauncher.launch(intent);
    }

    @NonNull
    @Override
    public CameraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_camera_data, parent, false);
        return new CameraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CameraViewHolder holder, int position) {
        Category category = categories.get(position);
        String key = SessionManager.getInstance().getAccount().car.carId + "_" + category.name;
        holder.nameText.setText(category.name);
        holder.countText.setText(UserPrefs.getInstance().getIntValue(key) + " รูป");
        holder.itemView.setOnClickListener(v -> takePhoto(position));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class CameraViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView countText;

        CameraViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.text_camera_name);
            countText = view.findViewById(R.id.text_camera_count);
        }
    }
}
