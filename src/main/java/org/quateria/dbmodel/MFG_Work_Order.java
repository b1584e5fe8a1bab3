/*
 * Represents a work order on top of STDObject, tying it to a requisition id, a work center string,
 * a product id and quantity, a planned delivery timestamp, a priority level and a list of task
 * ids. Tasks are attached through addTaskId, which keeps repeated ids out of the list.
 * setTasksListIds replaces the whole list without any such check.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MFG_Work_Order extends STDObject {
    private String requisitionId;
    private String workCenter;
    /**
     * May hold null after construction or after setTasksListIds(null). The getter and addTaskId
     * both replace that null with an empty ArrayList before using it.
     */
    private List<String> tasksListIds;
    private String productId;
    private int productQty;
    private Timestamp plannedDeliveryDate;
    private int priorityLevel;

    public MFG_Work_Order() {
        super();
    }

    public MFG_Work_Order(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate, String modifiedBy, String name,
                          String description, String code, HashMap<String, String> attributes, String label, String status, String type,
                          String requisitionId, String workCenter, List<String> tasksListIds, String productId, int productQty,
                          Timestamp plannedDeliveryDate, int priorityLevel) {
        super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes, label, status, type);
        this.requisitionId = requisitionId;
        this.workCenter = workCenter;
        this.tasksListIds = tasksListIds;
        this.productId = productId;
        this.productQty = productQty;
        this.plannedDeliveryDate = plannedDeliveryDate;
        this.priorityLevel = priorityLevel;
    }

    public String getRequisitionId() {
        return requisitionId;
    }

    public void setRequisitionId(String requisitionId) {
        this.requisitionId = requisitionId;
    }

    public String getWorkCenter() {
        return workCenter;
    }

    public void setWorkCenter(String workCenter) {
        this.workCenter = workCenter;
    }

    public List<String> getTasksListIds() {
        // Creates the list on demand so the caller can add to the returned instance and have the
        // change kept on this order.
        if (tasksListIds == null) {
            tasksListIds = new ArrayList<>();
        }

        return tasksListIds;
    }

    public void addTaskId(String taskId) {
        if (tasksListIds == null) {
            tasksListIds = new ArrayList<>();
        }

        // The contains check scans the list, so adding "t1" to [t1, t2] leaves it unchanged, while
        // adding "t3" gives [t1, t2, t3]. A list passed in through the setter keeps any repeats it
        // already has.
        if (!tasksListIds.contains(taskId)) {
            tasksListIds.add(taskId);
        }
    }

    public void setTasksListIds(List<String> tasksListIds) {
        // Stores the given list itself, bypassing the duplicate check that addTaskId applies.
        this.tasksListIds = tasksListIds;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProductQty() {
        return productQty;
    }

    public void setProductQty(int productQty) {
        this.productQty = productQty;
    }

    public Timestamp getPlannedDeliveryDate() {
        return plannedDeliveryDate;
    }

    public void setPlannedDeliveryDate(Timestamp plannedDeliveryDate) {
        this.plannedDeliveryDate = plannedDeliveryDate;
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    public void setPriorityLevel(int priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    @Override
    public String toString() {
        // Reads tasksListIds directly, so it prints null when the list was never created.
        return "MFG_Work_Order [requisitionId=" + requisitionId + ", workCenter=" + workCenter + ", tasksListIds=" + tasksListIds + ", productId=" + productId
                + ", productQty=" + productQty + ", plannedDeliveryDate=" + plannedDeliveryDate + ", priorityLevel=" + priorityLevel + "]";
    }

}
