/*
 * Keeps the full project list and a filtered copy, shown, that the rows are bound from. The
 * spinner option lists are built from the full list. Choosing an option sets one filter, rebuilds
 * shown from scratch against both filters, and then redraws every row. Dates are compared through
 * the host's formatThaiDate, so a project matches a date option exactly when its formatted label
 * equals that option.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valneza.akomedia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fragments.PdfListFragment;
import app.model.ProjectInfo;

/**
 * Project rows of PdfListFragment, filtered by the two spinners: by project name and by the Thai
 * date label. The first option of each spinner ("ทั้งหมด") shows every project. Each row opens the
 * fragment's PDF, video or screen-recording dialog for its project.
 */
public class PdfListAdapter extends RecyclerView.Adapter<PdfListAdapter.ProjectViewHolder> {

    /**
     * Both filters and the first option of each spinner share this value, and a filter equal to it
     * matches every project.
     */
    private static final String ALL = "ทั้งหมด";

    private final PdfListFragment host;
    private final List<ProjectInfo> projects;
    /**
     * Starts as the whole list, so every project shows before any filter is chosen.
     */
    private final List<ProjectInfo> shown = new ArrayList<>();
    private String titleFilter = ALL;
    private String dateFilter = ALL;

    /** A null array gives an empty list. */
    public PdfListAdapter(PdfListFragment host, ProjectInfo[] projects) {
        this.host = host;
        // Arrays.asList gives a fixed-size view over the array, and this class only reads from it.
        this.projects = projects == null ? new ArrayList<>() : Arrays.asList(projects);
        shown.addAll(this.projects);
    }

    /** "ทั้งหมด" followed by each project name once, in list order. */
    public String[] getTitleOptions() {
        List<String> options = new ArrayList<>();
        options.add(ALL);
        for (ProjectInfo project : projects) {
            // A linear contains check drops duplicates, so a name used by projects 1 and 4 gives
            // one option, placed where project 1 puts it.
            if (!options.contains(project.projectName)) options.add(project.projectName);
        }
        return options.toArray(new String[0]);
    }

    /** "ทั้งหมด" followed by each Thai date label once, in list order. */
    public String[] getDateOptions() {
        List<String> options = new ArrayList<>();
        options.add(ALL);
        for (ProjectInfo project : projects) {
            // The options are the formatted labels, the same strings that applyFilters later
            // compares against.
            String label = host.formatThaiDate(project.date);
            if (!options.contains(label)) options.add(label);
        }
        return options.toArray(new String[0]);
    }

    public void filterByTitle(String title) {
        titleFilter = title;
        applyFilters();
    }

    public void filterByDate(String date) {
        dateFilter = date;
        applyFilters();
    }

    /** Both filters apply together. */
    private void applyFilters() {
        // shown is rebuilt from projects every time, so loosening a filter brings back rows that
        // an earlier filter removed. For example, title "A" with date ทั้งหมด keeps every project
        // named A, and then choosing a date keeps only those A projects with that label.
        shown.clear();
        for (ProjectInfo project : projects) {
            boolean titleMatches = titleFilter.equals(ALL) || titleFilter.equals(project.projectName);
            boolean dateMatches = dateFilter.equals(ALL) || dateFilter.equals(host.formatThaiDate(project.date));
            if (titleMatches && dateMatches) shown.add(project);
        }
        // The whole list is redrawn because any number of rows may appear or disappear.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_project_data, parent, false);
        return new ProjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position) {
        ProjectInfo project = shown.get(position);
        holder.titleText.setText(project.projectName);
        holder.detailText.setText(project.name + " - " + project.place + " - " + project.detail);
        holder.dateText.setText(host.formatThaiDate(project.date));
        holder.itemView.findViewById(R.id.btn_project_pdf).setOnClickListener(v -> host.showPdfOptionDialog(project));
        holder.itemView.findViewById(R.id.btn_project_vdo).setOnClickListener(v -> host.showVdoOptionDialog(project));
        holder.itemView.findViewById(R.id.btn_project_record).setOnClickListener(v -> host.showCarIdDialog(project));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class ProjectViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView detailText;
        final TextView dateText;

        ProjectViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.text_project_title);
            detailText = view.findViewById(R.id.text_project_detail);
            dateText = view.findViewById(R.id.text_project_date);
        }
    }
}
