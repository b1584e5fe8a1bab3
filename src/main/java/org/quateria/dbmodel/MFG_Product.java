/*
 * Holds one product record as a data object built on Thing. The constructor passes the inherited
 * attributes, barcode included, up to Thing and stores the product-specific fields here:
 * reference, lot size, container type, warehouse and production line ids, a security category
 * number, requisition ids, a replaced product id, a list of product ids, an instruction file and a
 * process type. Apart from the product id list, every getter and setter reads or writes its field
 * directly with no checks.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MFG_Product extends Thing {

    private String reference;

    private int lotSize;
    private String containerType;
    private String warehouseId;

    private String productionLineId;

    private int securityCategoryId;
    private List<String> requisitionIds;
    private String replacedProductId;
    /**
     * Unlike the requisition id list, this list is guarded: its getter and setter never hand out
     * or store null. The constructor still stores whatever it is given, null included.
     */
    private List<String> productsIdsList;
    private String instructionFile;
    private String processType;

    public MFG_Product() {
        super();
    }


    public MFG_Product(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate, String modifiedBy, String name,
                       String description, String code, HashMap<String, String> attributes, String label, String status, String type, String owner, String group,
                       String unit, String location, String family, List<String> tags, String brand, String model, String version, float weight, float width, float height,
                       String color, String reference, int lotSize, String containerType, String warehouseId, String productionLineId, int securityCategoryId,
                       List<String> requisitionIds, String replacedProductId, List<String> productsIdsList, String instructionFile, String processType, String barcode) {
        // The last constructor parameter, barcode, is passed to Thing after color, so the argument
        // order here differs from the order of the superclass call. Callers must keep barcode
        // last.
        super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes, label, status, type, owner, group, unit,
                location, family, tags, brand, model, version, weight, width, height, color, barcode);
        this.reference = reference;
        this.lotSize = lotSize;
        this.containerType = containerType;
        this.warehouseId = warehouseId;
        this.productionLineId = productionLineId;
        this.securityCategoryId = securityCategoryId;
        this.requisitionIds = requisitionIds;
        this.replacedProductId = replacedProductId;
        this.productsIdsList = productsIdsList;
        this.instructionFile = instructionFile;
        this.processType = processType;
    }


    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getLotSize() {
        return lotSize;
    }

    public void setLotSize(int lotSize) {
        this.lotSize = lotSize;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getProductionLineId() {
        return productionLineId;
    }

    public void setProductionLineId(String productionLineId) {
        this.productionLineId = productionLineId;
    }

    public int getSecurityCategoryId() {
        return securityCategoryId;
    }

    public void setSecurityCategoryId(int securityCategoryId) {
        this.securityCategoryId = securityCategoryId;
    }

    public List<String> getRequisitionIds() {
        return requisitionIds;
    }

    public void setRequisitionIds(List<String> requisitionIds) {
        this.requisitionIds = requisitionIds;
    }

    public String getReplacedProductId() {
        return replacedProductId;
    }

    public void setReplacedProductId(String replacedProductId) {
        this.replacedProductId = replacedProductId;
    }

    public List<String> getProductsIdsList() {
        // Creates and keeps an empty ArrayList on first access when the field is null, so callers
        // can add ids to the returned list directly. For example, a product built with the
        // no-argument constructor returns an empty list, and an id added to it is still there on
        // the next call.
        if (productsIdsList == null) {
            productsIdsList = new ArrayList<>();
        }

        return productsIdsList;
    }

    public void setProductsIdsList(List<String> productsIdsList) {
        // Swaps a null argument for a new empty list, so setting null leaves an empty list rather
        // than null. A non-null list is kept as the same instance and is not copied.
        if (productsIdsList == null) {
            productsIdsList = new ArrayList<>();
        }
        this.productsIdsList = productsIdsList;
    }

    public String getInstructionFile() {
        return instructionFile;
    }

    public void setInstructionFile(String instructionFile) {
        this.instructionFile = instructionFile;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public String toString() {
        // Lists only this class's fields and reads productsIdsList directly. If the product was
        // constructed with a null list that was never fetched through the getter, the list prints
        // as null.
        return "MFG_Product [reference=" + reference + ", lotSize=" + lotSize + ", containerType=" + containerType + ", warehouseId=" + warehouseId
                + ", productionLineId=" + productionLineId + ", securityCategoryId=" + securityCategoryId + ", requisitionIds=" + requisitionIds + ", replacedProductId="
                + replacedProductId + ", productsIdsList=" + productsIdsList + ", instructionFile=" + instructionFile + ", processType=" + processType + "]";
    }

}
