/*
 * Describes a production line as a Zone with extra timing and plugin settings. The constructor
 * forwards the zone fields to the Zone constructor, including product, resource and operation id
 * lists, warehouse id, dimensions, capacity and zone type. It then stores four integer time
 * values, begin and end plugin names and an instruction file name. Every accessor reads or writes
 * one field directly with no validation, and no value here is computed from another.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class MFG_ProductionLine extends Zone {
    /**
     * The four time values are plain ints with no unit or range enforced here. Each is zero when
     * the no-argument constructor is used.
     */
    private int tackTime;
    private int constitutionTime;
    private int shippingWindowTime;
    private int cycleTime;

    private String beginPlugin;
    private String endPlugin;

    private String InstructionFile;

    public MFG_ProductionLine() {
        super();
    }

    public MFG_ProductionLine(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate, String modifiedBy, String name, String description,
                              String code, HashMap<String, String> attributes, String label, String status, String type, String parentId, String address, String city, String country,
                              List<String> productIds, List<String> resourceIds, List<String> operationIds, String warehouseId, float length, float width, float height, double capacity,
                              boolean active, String zoneType, int tackTime, int constitutionTime, int shippingWindowTime, int cycleTime, String beginPlugin, String endPlugin,
                              String InstructionFile) {

        // The twenty-seven leading arguments are handed to Zone in the order they are declared, so
        // any change to Zone's constructor signature must be mirrored here.
        super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes, label, status, type, parentId, address, city, country,
                productIds, resourceIds, operationIds, warehouseId, length, width, height, capacity, active, zoneType);
        this.tackTime = tackTime;
        this.constitutionTime = constitutionTime;
        this.shippingWindowTime = shippingWindowTime;
        this.cycleTime = cycleTime;
        this.beginPlugin = beginPlugin;
        this.endPlugin = endPlugin;
        this.InstructionFile = InstructionFile;
    }

    public int getTackTime() {
        return tackTime;
    }

    public void setTackTime(int tackTime) {
        this.tackTime = tackTime;
    }

    public int getConstitutionTime() {
        return constitutionTime;
    }

    public void setConstitutionTime(int constitutionTime) {
        this.constitutionTime = constitutionTime;
    }

    public int getShippingWindowTime() {
        return shippingWindowTime;
    }

    public void setShippingWindowTime(int shippingWindowTime) {
        this.shippingWindowTime = shippingWindowTime;
    }

    public int getCycleTime() {
        return cycleTime;
    }

    public void setCycleTime(int cycleTime) {
        this.cycleTime = cycleTime;
    }

    public String getBeginPlugin() {
        return beginPlugin;
    }

    public void setBeginPlugin(String beginPlugin) {
        this.beginPlugin = beginPlugin;
    }

    public String getEndPlugin() {
        return endPlugin;
    }

    public void setEndPlugin(String endPlugin) {
        this.endPlugin = endPlugin;
    }

    public String getInstructionFile() {
        return InstructionFile;
    }

    public void setInstructionFile(String instructionFile) {
        InstructionFile = instructionFile;
    }

    @Override
    public String toString() {
        // Only the fields declared here are printed, under their field names, InstructionFile
        // included. The inherited zone data is not shown.
        return "MFG_ProductionLine [tackTime=" + tackTime + ", constitutionTime=" + constitutionTime + ", shippingWindowTime=" + shippingWindowTime + ", cycleTime="
                + cycleTime + ", beginPlugin=" + beginPlugin + ", endPlugin=" + endPlugin + ", InstructionFile=" + InstructionFile + "]";
    }

}
