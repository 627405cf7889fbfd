/*
 * Holds the project and spot that a tracking message refers to, copied from a Category either with
 * an optional live stream or with a chosen spot file. Where a spot file is used, each of its
 * non-empty labels overrides the matching category label. refresh() later re-reads the same
 * project from CategoryRepository's cached categories, so labels, spot name and path, customer ids
 * and devices follow any update. The devices list is what CarSnapshot searches for the car's
 * province.
 */
package app.tracking;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import model.Category;
import data.CategoryRepository;
import model.Customer;
import model.SpotEntry;

import spot.SportFileItem;

public class ProjectInfo {
    @SerializedName("projectid")
    public int projectId;

    @SerializedName("namepro")
    public String nameProject;

    @SerializedName("customer")
    public ArrayList<Integer> customers;

    @SerializedName("labelside")
    public String labelSide;

    @SerializedName("labelright")
    public String labelRight;

    @SerializedName("labelon")
    public String labelOn;

    @SerializedName("namespot")
    public String nameSpot;

    @SerializedName("pathspot")
    public String pathSpot;

    @SerializedName("idspot")
    public int idSpot;

    @SerializedName("devices")
    public ArrayList<SpotEntry> devices;

    public ProjectInfo(Category category, boolean liveSpot) {
        customers = new ArrayList<>();
        idSpot = 0;

        projectId = category.id;
        nameProject = category.name;
        labelSide = category.labelSide;
        labelRight = category.labelRight;
        labelOn = category.labelOn;

        nameSpot = (liveSpot ? "Live" : "");
        // For a live spot, the path is the category's stream id; otherwise the name and path are
        // empty strings. In both cases idSpot stays 0.
        pathSpot = (liveSpot ? category.stream.streamId : "");
        for (Customer customer : category.customers) {
            this.customers.add(Integer.valueOf(customer.id));
        }
        devices = category.devices;
    }

    // Reloads labels and spot data from the cached category with the same project id
    public void refresh() {
        // If no category matches projectId, nothing changes; if several match, the values from the
        // last one stay.
        for (Category category : CategoryRepository.getInstance().getData().categories) {
            if (projectId == category.id) {
                labelSide = category.labelSide;
                labelRight = category.labelRight;
                labelOn = category.labelOn;

                nameProject = category.name;
                // Category files are searched first and device files after them, so a device file
                // with the same id overrides a category file. If idSpot matches no file, the name
                // and path keep their old values while the labels fall back to the category's.
                for (SportFileItem sportFileItem : category.files) {
                    if (sportFileItem.id == idSpot) {
                        nameSpot = sportFileItem.title;
                        pathSpot = sportFileItem.path;
                        labelSide = (sportFileItem.labelSide.equals("") ? category.labelSide : sportFileItem.labelSide);
                        labelRight = (sportFileItem.labelRight.equals("") ? category.labelRight : sportFileItem.labelRight);
                        labelOn = (sportFileItem.labelOn.equals("") ? category.labelOn : sportFileItem.labelOn);
                    }
                }
                for (SpotEntry spotEntry : category.devices) {
                    for (SportFileItem deviceFileItem : spotEntry.files) {
                        if (deviceFileItem.id == idSpot) {
                            nameSpot = deviceFileItem.title;
                            pathSpot = deviceFileItem.path;
                            labelSide = (deviceFileItem.labelSide.equals("") ? category.labelSide : deviceFileItem.labelSide);
                            labelRight = (deviceFileItem.labelRight.equals("") ? category.labelRight : deviceFileItem.labelRight);
                            labelOn = (deviceFileItem.labelOn.equals("") ? category.labelOn : deviceFileItem.labelOn);
                        }
                    }
                }
                // The list is cleared in place, so any ProjectPayload already holding this same
                // list sees the new ids as well.
                this.customers.clear();
                for (Customer customer : category.customers) {
                    this.customers.add(Integer.valueOf(customer.id));
                }
                devices = category.devices;
            }
        }
    }

    public ProjectInfo(Category category, SportFileItem sportFileItem) {
        customers = new ArrayList<>();

        projectId = category.id;
        nameProject = category.name;

        // For example, an empty file label with the category label "A" gives "A", while a
        // non-empty file label is used as it is.
        labelSide = (sportFileItem.labelSide.equals("") ? category.labelSide : sportFileItem.labelSide);
        labelRight = (sportFileItem.labelRight.equals("") ? category.labelRight : sportFileItem.labelRight);
        labelOn = (sportFileItem.labelOn.equals("") ? category.labelOn : sportFileItem.labelOn);

        nameSpot = sportFileItem.title;
        pathSpot = sportFileItem.path;
        for (Customer customer : category.customers) {
            this.customers.add(Integer.valueOf(customer.id));
        }
        idSpot = sportFileItem.id;
        devices = category.devices;
    }

}
