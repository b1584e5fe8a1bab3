/*
 * Represents a task record built on STDObject. It refers by id to a task type, a work order, a
 * capacity and a person, and also holds a list of product strings, an integer task time and a list
 * of sub-task strings. The sub-task list is the only list guarded against null: getSubTasks and
 * addSubTask both create an empty ArrayList when needed, while setSubTasks and the constructor
 * store whatever they receive.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MFG_Task extends STDObject {

    private String taskTypeId;

    private String workOrderId;
    private String capacityId;
    private List<String> productsList;
    private String personId;
    private int taskTime;

    private List<String> subTasks;

    public MFG_Task() {
        super();
    }

    public MFG_Task(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate, String modifiedBy, String name,
                    String description, String code, HashMap<String, String> attributes, String label, String status, String type, String taskTypeId,
                    String workOrderId, String capacityId, List<String> productsList, String personId, int taskTime, List<String> subTasks) {
        super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes, label, status, type);
        this.taskTypeId = taskTypeId;
        this.workOrderId = workOrderId;
        this.capacityId = capacityId;
        this.productsList = productsList;
        this.personId = personId;
        this.taskTime = taskTime;
        this.subTasks = subTasks;
    }

    public String getTaskTypeId() {
        return taskTypeId;
    }

    public void setTaskTypeId(String taskTypeId) {
        this.taskTypeId = taskTypeId;
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(String workOrderId) {
        this.workOrderId = workOrderId;
    }

    public String getCapacityId() {
        return capacityId;
    }

    public void setCapacityId(String capacityId) {
        this.capacityId = capacityId;
    }

    public List<String> getProductsList() {
        return productsList;
    }

    public void setProductsList(List<String> productsList) {
        this.productsList = productsList;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String responsible) {
        this.personId = responsible;
    }

    public int getTaskTime() {
        return taskTime;
    }

    public void setTaskTime(int taskTime) {
        this.taskTime = taskTime;
    }

    public List<String> getSubTasks() {
        // Lazily creates the list so callers get a modifiable empty list instead of null. A later
        // setSubTasks(null) resets it, and the next call here creates a fresh empty list.
        if (subTasks == null) {
            subTasks = new ArrayList<>();
        }
        return subTasks;
    }

    public void setSubTasks(List<String> subTasks) {
        this.subTasks = subTasks;
    }

    /**
     * Appends without checking for duplicates or null, so adding "x" twice gives [x, x]. The work
     * order's addTaskId, by contrast, skips ids already present.
     */
    public void addSubTask(String subTask) {
        if (subTasks == null) {
            subTasks = new ArrayList<>();
        }
        subTasks.add(subTask);
    }

    @Override
    public String toString() {
        // Reads subTasks directly, so it prints null if the list was never created through the
        // getter or addSubTask.
        return "MFG_Task [taskTypeId=" + taskTypeId + ", workOrderId=" + workOrderId + ", capacityId=" + capacityId + ", productsList=" + productsList + ", personId="
                + personId + ", taskTime=" + taskTime + ", subTasks=" + subTasks + "]";
    }

}
