package app.tracking;

import java.util.ArrayList;

public class ProjectPayload {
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

    public ProjectPayload(ProjectInfo projectInfo) {
        projectId = projectInfo.projectId;
        nameProject = projectInfo.nameProject;
        labelSide = projectInfo.labelSide;
        labelRight = projectInfo.labelRight;
        labelOn = projectInfo.labelOn;
        nameSpot = projectInfo.nameSpot;
        pathSpot = projectInfo.pathSpot;
        this.customers = projectInfo.customers;
        idSpot = projectInfo.idSpot;
    }
}
