package app.model;

/**
 * One row of the project list: a project on a date, with the names its PDF and video files are
 * built from.
 */
public class ProjectInfo {
    public String id;
    public String projectId;
    public String carId;
    /** "MM/dd/yyyy" */
    public String date;
    public String name;
    public String place;
    public String detail;
    public String title;
    public String category;
    public String projectName;
    public String groupName;
    public String itemName;
}
