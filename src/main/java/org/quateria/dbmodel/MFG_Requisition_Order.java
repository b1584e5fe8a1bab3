/*
 * Holds a requisition order record on top of STDObject. It refers by id to a product, a site, a
 * customer and a delivery place, and also keeps a destination serial, an integer sequence, a list
 * of work order ids and two dates for delivery and requisition. Every accessor reads or writes its
 * field as is. The class adds no toString of its own, so printing an instance uses whatever the
 * superclass provides.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MFG_Requisition_Order extends STDObject {

    private String productId;
    private String destinationSerial;
    private String siteId;
    private String customerId;
    private int sequence;
    /**
     * The work order id list is stored as the same instance passed in and may be null. No getter
     * here creates an empty list for it.
     */
    private List<String> workOrderIds;
    private String deliveryPlaceId;
    /**
     * These dates are java.util.Date rather than the Timestamp used for creation and modification.
     * As mutable objects they are shared with the caller, so changing a passed date afterwards
     * also changes this order's date.
     */
    private Date deliveryDate;
    private Date requisitionDate;

    public MFG_Requisition_Order() {
        super();
    }

    public MFG_Requisition_Order(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate, String modifiedBy, String name,
                                 String description, String code, HashMap<String, String> attributes, String label, String status, String type, String productId,
                                 String destinationSerial, String siteId, String customerId, int sequence, List<String> workOrderIds, String deliveryPlaceId,
                                 Date deliveryDate, Date requisitionDate) {
        // Only the first thirteen arguments go to the superclass, and the nine after them are this
        // class's own fields.
        super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes, label, status, type);
        this.productId = productId;
        this.destinationSerial = destinationSerial;
        this.siteId = siteId;
        this.customerId = customerId;
        this.sequence = sequence;
        this.workOrderIds = workOrderIds;
        this.deliveryPlaceId = deliveryPlaceId;
        this.deliveryDate = deliveryDate;
        this.requisitionDate = requisitionDate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDestinationSerial() {
        return destinationSerial;
    }

    public void setDestinationSerial(String destinationSerial) {
        this.destinationSerial = destinationSerial;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public List<String> getWorkOrderIds() {
        return workOrderIds;
    }

    public void setWorkOrderIds(List<String> workOrderIds) {
        this.workOrderIds = workOrderIds;
    }

    public String getDeliveryPlaceId() {
        return deliveryPlaceId;
    }

    public void setDeliveryPlaceId(String deliveryPlaceId) {
        this.deliveryPlaceId = deliveryPlaceId;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public Date getRequisitionDate() {
        return requisitionDate;
    }

    public void setRequisitionDate(Date requisitionDate) {
        this.requisitionDate = requisitionDate;
    }

}
