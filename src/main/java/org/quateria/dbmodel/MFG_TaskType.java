/*
 * Defines a task type as an STDObject carrying a capacity type id, lists of part references and
 * sub task type ids, an integer operation time, a category with a separate category name, and an
 * instruction file name. The fields are filled either by the full constructor, which hands the
 * common fields to the superclass, or by the no-argument constructor and setters. None of the
 * accessors validates, copies or defaults a value.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class MFG_TaskType extends STDObject {


    private String capacityTypeId;
    /**
     * Both lists are stored as given and returned as the same instances. They are null unless set,
     * and they share changes with whoever supplied them.
     */
    private List<String> partsReferences;
    private List<String> subTaskTypeIds;
    private int operationTime;

    /**
     * category and categoryName are separate strings, and setting one does not update the other.
     */
    private String category;
    private String categoryName;

    private String instructionFile;

    public MFG_TaskType() {
        super();
    }

    public MFG_TaskType(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate, String modifiedBy, String name, String description,
                        String code, HashMap<String, String> attributes, String label, String status, String type, String capacityTypeId, List<String> partsReferences,
                        List<String> subTaskTypeIds, int operationTime, String category, String categoryName, String instructionFile) {
        super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes, label, status, type);
        this.capacityTypeId = capacityTypeId;
        this.partsReferences = partsReferences;
        this.subTaskTypeIds = subTaskTypeIds;
        this.operationTime = operationTime;
        this.category = category;
        this.categoryName = categoryName;
        this.instructionFile = instructionFile;
    }

    public String getCapacityTypeId() {
        return capacityTypeId;
    }

    public void setCapacityTypeId(String capacityTypeId) {
        this.capacityTypeId = capacityTypeId;
    }

    public List<String> getPartsReferences() {
        return partsReferences;
    }

    public void setPartsReferences(List<String> partsReferences) {
        this.partsReferences = partsReferences;
    }

    public List<String> getSubTaskTypeIds() {
        return subTaskTypeIds;
    }

    public void setSubTaskTypeIds(List<String> subTaskTypeIds) {
        this.subTaskTypeIds = subTaskTypeIds;
    }

    public int getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(int operationTime) {
        this.operationTime = operationTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String category_name) {
        this.categoryName = category_name;
    }

    public String getInstructionFile() {
        return instructionFile;
    }

    public void setInstructionFile(String instructionFile) {
        this.instructionFile = instructionFile;
    }

    @Override
    public String toString() {
        // The printed label begins with TaskType rather than the class name, and only the fields
        // declared here are included.
        return "TaskType [capacityTypeId=" + capacityTypeId + ", partsReferences=" + partsReferences + ", subTaskTypeIds=" + subTaskTypeIds + ", operationTime="
                + operationTime + ", category=" + category + ", categoryName=" + categoryName + ", instructionFile=" + instructionFile + "]";
    }

}
