package app.tracking;

import java.util.ArrayList;

import model.Category;
import model.CategoryRepository;
import model.Customer;
import model.SpotEntry;

import spot.SportFileItem;

public class ProjectInfo {
    @n5.c_2("projectid")
    public int projectId;

    @n5.c_2("namepro")
    public String nameProject;

    @n5.c_2("customer")
    public ArrayList<Integer> customers;

    @n5.c_2("labelside")
    public String labelSide;

    @n5.c_2("labelright")
    public String labelRight;

    @n5.c_2("labelon")
    public String labelOn;

    @n5.c_2("namespot")
    public String nameSpot;

    @n5.c_2("pathspot")
    public String pathSpot;

    @n5.c_2("idspot")
    public int idSpot;

    @n5.c_2("devices")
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
        pathSpot = (liveSpot ? category.live.path : "");
        for (Customer customer : category.customers) {
            this.customers.add(Integer.valueOf(customer.id));
        }
        devices = category.devices;
    }

    // Reloads labels and spot data from the cached category with the same project id
    public void refresh() {
        for (Category category : CategoryRepository.getInstance().getData().categories) {
            if (projectId == category.id) {
                labelSide = category.labelSide;
                labelRight = category.labelRight;
                labelOn = category.labelOn;

                nameProject = category.name;
                for (SportFileItem sportFileItem : category.spotFiles) {
                    if (sportFileItem.id == idSpot) {
                        nameSpot = sportFileItem.name;
                        pathSpot = sportFileItem.path;
                        labelSide = (sportFileItem.labelSide.equals("") ? category.labelSide : sportFileItem.labelSide);
                        labelRight = (sportFileItem.labelRight.equals("") ? category.labelRight : sportFileItem.labelRight);
                        labelOn = (sportFileItem.labelOn.equals("") ? category.labelOn : sportFileItem.labelOn);
                    }
                }
                for (SpotEntry spotEntry : category.devices) {
                    for (SportFileItem deviceFileItem : spotEntry.spotFiles) {
                        if (deviceFileItem.id == idSpot) {
                            nameSpot = deviceFileItem.name;
                            pathSpot = deviceFileItem.path;
                            labelSide = (deviceFileItem.labelSide.equals("") ? category.labelSide : deviceFileItem.labelSide);
                            labelRight = (deviceFileItem.labelRight.equals("") ? category.labelRight : deviceFileItem.labelRight);
                            labelOn = (deviceFileItem.labelOn.equals("") ? category.labelOn : deviceFileItem.labelOn);
                        }
                    }
                }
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

        labelSide = (sportFileItem.labelSide.equals("") ? category.labelSide : sportFileItem.labelSide);
        labelRight = (sportFileItem.labelRight.equals("") ? category.labelRight : sportFileItem.labelRight);
        labelOn = (sportFileItem.labelOn.equals("") ? category.labelOn : sportFileItem.labelOn);

        nameSpot = sportFileItem.name;
        pathSpot = sportFileItem.path;
        for (Customer customer : category.customers) {
            this.customers.add(Integer.valueOf(customer.id));
        }
        idSpot = sportFileItem.id;
        devices = category.devices;
    }

}
