/*
 * Holds one operation record as a plain data object. The fields common to model objects go to the
 * STDObject constructor. The fields declared here record a sequence id, an operation number, a
 * work center id, a category, lists of finding strings and sub-operation ids, and an instruction
 * file name. An instance is filled either by the no-argument constructor plus setters or by the
 * full constructor, and no method checks or derives any value.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class MFG_Operation extends STDObject {

    private String sequenceId;
    private int operationNumber;

    private String workCenterId;

    private String category;
    /**
     * Both lists are kept as the exact instances handed in, so later changes the caller makes to
     * them show up here. They stay null unless set.
     */
    private List<String> findings;
    private List<String> subOperationsIds;

    private String instructionFile;

    public MFG_Operation() {
        super();
    }

    public MFG_Operation(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate, String modifiedBy, String name,
                         String description, String code, HashMap<String, String> attributes, String label, String status, String type,
                         String sequenceId, int operationNumber, String workCenterId, String category, List<String> findings, List<String> subOperationsIds,
                         String instructionFile) {
        // The first thirteen arguments go straight to the superclass in the same order, and only
        // the remaining seven are stored by this class.
        super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes, label, status, type);
        this.sequenceId = sequenceId;
        this.operationNumber = operationNumber;
        this.workCenterId = workCenterId;
        this.category = category;
        this.findings = findings;
        this.subOperationsIds = subOperationsIds;
        this.instructionFile = instructionFile;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(int operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(String workCenterId) {
        this.workCenterId = workCenterId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<String> getFindings() {
        return findings;
    }

    public void setFindings(List<String> findings) {
        this.findings = findings;
    }

    public List<String> getSubOperationsIds() {
        return subOperationsIds;
    }

    public void setSubOperationsIds(List<String> subOperationsIds) {
        this.subOperationsIds = subOperationsIds;
    }

    public String getInstructionFile() {
        return instructionFile;
    }

    public void setInstructionFile(String instructionFile) {
        this.instructionFile = instructionFile;
    }

    @Override
    public String toString() {
        // Prints only the fields declared in this class, so inherited values such as the id or
        // name do not appear. Null fields and null lists print as the word null.
        return "MFG_Operation [sequenceId=" + sequenceId + ", operationNumber=" + operationNumber + ", workCenterId=" + workCenterId + ", category=" + category
                + ", findings=" + findings + ", subOperationsIds=" + subOperationsIds + ", instructionFile=" + instructionFile + "]";
    }

}
