package org.quateria.contractManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Row bean for the mfg_contract table. Each public field holds one column, and the upper-case
 * constants give the column names used to address those fields.
 */
public class Quateria_Contract implements Serializable {

    /**
     * Fixed stream identifier. Serialized instances stay readable only while this value is
     * unchanged, so change it only when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -6142367373564218229L;

    /** 
	 * column name AD_Client_ID
	 */
    public static final String AD_CLIENT_ID = "AD_Client_ID";

    /** 
	 * column name AD_Org_ID
	 */
    public static final String AD_ORG_ID = "AD_Org_ID";

    /** 
	 * column name Created
	 */
    public static final String CREATED = "Created";

    /** 
	 * column name CreatedBy
	 */
    public static final String CREATEDBY = "CreatedBy";

    /** 
	 * column name Description
	 */
    public static final String DESCRIPTION = "Description";

    /** 
	 * column name Id
	 */
    public static final String ID = "Id";

    /** 
	 * column name InstructionFile
	 */
    public static final String INSTRUCTIONFILE = "InstructionFile";

    /** 
	 * column name IsActive
	 */
    public static final String ISACTIVE = "IsActive";

    /** 
	 * column name IssueTrackingUrl
	 */
    public static final String ISSUETRACKINGURL = "IssueTrackingUrl";

    /** 
	 * column name LogoUrl
	 */
    public static final String LOGOURL = "LogoUrl";

    /** 
	 * column name Name
	 */
    public static final String NAME = "Name";

    /** 
	 * column name No_Version
	 */
    public static final String NO_VERSION = "No_Version";

    /** 
	 * column name ContractUrl
	 */
    public static final String PLUGINURL = "ContractUrl";

    /** 
	 * column name PropertiesUrl
	 */
    public static final String PROPERTIESURL = "PropertiesUrl";

    /** 
	 * column name State
	 */
    public static final String STATE = "State";

    /** 
	 * column name Updated
	 */
    public static final String UPDATED = "Updated";

    /** 
	 * column name UpdatedBy
	 */
    public static final String UPDATEDBY = "UpdatedBy";

    /** 
	 * column description size for Description
	 */
    public static final int DESCRIPTION_SIZE = 2000;

    /** 
	 * column description size for InstructionFile
	 */
    public static final int INSTRUCTIONFILE_SIZE = 200;

    /** 
	 * column description size for IsActive
	 */
    public static final int ISACTIVE_SIZE = 1;

    /** 
	 * column description size for IssueTrackingUrl
	 */
    public static final int ISSUETRACKINGURL_SIZE = 200;

    /** 
	 * column description size for LogoUrl
	 */
    public static final int LOGOURL_SIZE = 200;

    /** 
	 * column description size for Name
	 */
    public static final int NAME_SIZE = 200;

    /** 
	 * column description size for No_Version
	 */
    public static final int NO_VERSION_SIZE = 32;

    /** 
	 * column description size for ContractUrl
	 */
    public static final int PLUGINURL_SIZE = 200;

    /** 
	 * column description size for PropertiesUrl
	 */
    public static final int PROPERTIESURL_SIZE = 200;

    /** 
	 * column description size for State
	 */
    public static final int STATE_SIZE = 32;

    /**
     * The fields are public and also have getters and setters. Either path reads and writes the
     * same value. A new object has every field null until it is set.
     */
    public BigDecimal AD_Client_ID;

    public BigDecimal AD_Org_ID;

    public Timestamp Created;

    public BigDecimal CreatedBy;

    public String Description;

    public BigDecimal Id;

    public String InstructionFile;

    /**
     * Declared one character wide in both ISACTIVE_SIZE and toXml.
     */
    public String IsActive;

    public String IssueTrackingUrl;

    public String LogoUrl;

    public String Name;

    public String No_Version;

    /**
     * This is the field behind PLUGINURL and the contracturl column.
     */
    public String ContractUrl;

    public String PropertiesUrl;

    public String State;

    public Timestamp Updated;

    public BigDecimal UpdatedBy;

    /**
     * The no-argument constructor is kept so the bean can be built field by field, through setters
     * or direct assignment.
     */
    public Quateria_Contract() {
    }

    /**
     * A text value as it stands in a quoted attribute: null as the text null, and the characters
     * that end or open markup as entities.
     */
    private static String xmlText(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Returns all instance variables values to xml format
     * @returns String
     */
    public String valuesToXml() {
        // Builds a flat string with one column element per field, in declaration order. Each value
        // is inserted through string concatenation, so a null field appears as the text null, for
        // example value='null'; text values are escaped by xmlText.
        String xml = "";
        // The table and column names are the lower-case database names, while javaName gives the
        // matching Java field. A reader needs both to map attributes back to fields.
        xml = xml + "<table name='mfg_contract' javaName=\"Quateria_Contract\">";
        xml = xml
                + "<column name='ad_client_id' javaName=\"AD_Client_ID\" value='" + this.AD_Client_ID + "'" + "/>";
        xml = xml + "<column name='ad_org_id' javaName=\"AD_Org_ID\" value='" + this.AD_Org_ID + "'" + "/>";
        // Timestamp values go through Timestamp.toString, which gives text such as 2020-01-01
        // 10:00:00.0. Anything parsing this value must accept that format.
        xml = xml + "<column name='created' javaName=\"Created\" value='" + this.Created + "'" + "/>";
        xml = xml + "<column name='createdby' javaName=\"CreatedBy\" value='" + this.CreatedBy + "'" + "/>";
        xml = xml + "<column name='description' javaName=\"Description\" value='" + xmlText(this.Description) + "'" + "/>";
        xml = xml + "<column name='id' javaName=\"Id\" value='" + this.Id + "'" + "/>";
        xml = xml
                + "<column name='instructionfile' javaName=\"InstructionFile\" value='" + xmlText(this.InstructionFile) + "'"
                + "/>";
        xml = xml + "<column name='isactive' javaName=\"IsActive\" value='" + xmlText(this.IsActive) + "'" + "/>";
        xml = xml
                + "<column name='issuetrackingurl' javaName=\"IssueTrackingUrl\" value='" + xmlText(this.IssueTrackingUrl) + "'"
                + "/>";
        xml = xml + "<column name='logourl' javaName=\"LogoUrl\" value='" + xmlText(this.LogoUrl) + "'" + "/>";
        xml = xml + "<column name='name' javaName=\"Name\" value='" + xmlText(this.Name) + "'" + "/>";
        xml = xml + "<column name='no_version' javaName=\"No_Version\" value='" + xmlText(this.No_Version) + "'" + "/>";
        xml = xml + "<column name='contracturl' javaName=\"ContractUrl\" value='" + xmlText(this.ContractUrl) + "'" + "/>";
        xml = xml
                + "<column name='propertiesurl' javaName=\"PropertiesUrl\" value='" + xmlText(this.PropertiesUrl) + "'" + "/>";
        xml = xml + "<column name='state' javaName=\"State\" value='" + xmlText(this.State) + "'" + "/>";
        xml = xml + "<column name='updated' javaName=\"Updated\" value='" + this.Updated + "'" + "/>";
        xml = xml + "<column name='updatedby' javaName=\"UpdatedBy\" value='" + this.UpdatedBy + "'" + "/>";
        // Only column values are written here. Use toXml when the type, size, key and index
        // metadata is also needed.
        xml += "</table>";
        return xml;
    }

    /**
     * Returns all instance variables and table metadata to xml format
     * @returns String
     */
    public String toXml() {
        // Same column order as valuesToXml, plus each column's primaryKey, required, type, size
        // and autoIncrement attributes. These describe the table and are not checked against the
        // field values.
        String xml = "";
        xml = xml + "<table name='mfg_contract' javaName=\"Quateria_Contract\">";
        xml = xml + "<column name='ad_client_id' javaName=\"AD_Client_ID\" primaryKey='false' "
                + "required='true' type='NUMERIC' size='10' autoIncrement='false' " + "value='" + this.AD_Client_ID
                + "'" + "/>";
        xml = xml + "<column name='ad_org_id' javaName=\"AD_Org_ID\" primaryKey='false' "
                + "required='true' type='NUMERIC' size='10' autoIncrement='false' " + "value='" + this.AD_Org_ID + "'"
                + "/>";
        xml = xml + "<column name='created' javaName=\"Created\" primaryKey='false' "
                + "required='true' type='TIMESTAMP' size='8' autoIncrement='false' " + "value='" + this.Created + "'"
                + "/>";
        xml = xml + "<column name='createdby' javaName=\"CreatedBy\" primaryKey='false' "
                + "required='true' type='NUMERIC' size='10' autoIncrement='false' " + "value='" + this.CreatedBy + "'"
                + "/>";
        xml = xml + "<column name='description' javaName=\"Description\" primaryKey='false' "
                + "required='true' type='VARCHAR' size='2000' autoIncrement='false' " + "value='" + xmlText(this.Description)
                + "'" + "/>";
        // Id is the only column flagged primaryKey='true'. It matches the mfg_contract_pkey unique
        // element written below.
        xml = xml + "<column name='id' javaName=\"Id\" primaryKey='true' "
                + "required='true' type='NUMERIC' size='10' autoIncrement='false' " + "value='" + this.Id + "'" + "/>";
        // InstructionFile, IssueTrackingUrl, LogoUrl and PropertiesUrl are the only columns marked
        // required='false'. Every other column must have a value when a row is stored.
        xml = xml + "<column name='instructionfile' javaName=\"InstructionFile\" primaryKey='false' "
                + "required='false' type='VARCHAR' size='200' autoIncrement='false' " + "value='"
                + xmlText(this.InstructionFile) + "'" + "/>";
        xml = xml + "<column name='isactive' javaName=\"IsActive\" primaryKey='false' "
                + "required='true' type='VARCHAR' size='1' autoIncrement='false' " + "value='" + xmlText(this.IsActive) + "'"
                + "/>";
        xml = xml + "<column name='issuetrackingurl' javaName=\"IssueTrackingUrl\" primaryKey='false' "
                + "required='false' type='VARCHAR' size='200' autoIncrement='false' " + "value='"
                + xmlText(this.IssueTrackingUrl) + "'" + "/>";
        xml = xml + "<column name='logourl' javaName=\"LogoUrl\" primaryKey='false' "
                + "required='false' type='VARCHAR' size='200' autoIncrement='false' " + "value='" + xmlText(this.LogoUrl) + "'"
                + "/>";
        xml = xml + "<column name='name' javaName=\"Name\" primaryKey='false' "
                + "required='true' type='VARCHAR' size='200' autoIncrement='false' " + "value='" + xmlText(this.Name) + "'"
                + "/>";
        xml = xml + "<column name='no_version' javaName=\"No_Version\" primaryKey='false' "
                + "required='true' type='VARCHAR' size='32' autoIncrement='false' " + "value='" + xmlText(this.No_Version) + "'"
                + "/>";
        xml = xml + "<column name='contracturl' javaName=\"ContractUrl\" primaryKey='false' "
                + "required='true' type='VARCHAR' size='200' autoIncrement='false' " + "value='" + xmlText(this.ContractUrl)
                + "'" + "/>";
        xml = xml + "<column name='propertiesurl' javaName=\"PropertiesUrl\" primaryKey='false' "
                + "required='false' type='VARCHAR' size='200' autoIncrement='false' " + "value='" + xmlText(this.PropertiesUrl)
                + "'" + "/>";
        xml = xml + "<column name='state' javaName=\"State\" primaryKey='false' "
                + "required='true' type='VARCHAR' size='32' autoIncrement='false' " + "value='" + xmlText(this.State) + "'"
                + "/>";
        xml = xml + "<column name='updated' javaName=\"Updated\" primaryKey='false' "
                + "required='true' type='TIMESTAMP' size='8' autoIncrement='false' " + "value='" + this.Updated + "'"
                + "/>";
        xml = xml + "<column name='updatedby' javaName=\"UpdatedBy\" primaryKey='false' "
                + "required='true' type='NUMERIC' size='10' autoIncrement='false' " + "value='" + this.UpdatedBy + "'"
                + "/>";
        // The index, unique and table closing elements must come after all column elements. Id is
        // both indexed and unique, and Name carries its own uniqueness constraint, so two
        // contracts cannot share a name.
        xml = xml + "<index name='mfg_contractndx1'>";
        xml = xml + "<index-column name='id'/>";
        xml = xml + "</index>";
        xml = xml + "<unique name='mfg_contract_pkey'>";
        xml = xml + "<unique-column name='id'/>";
        xml = xml + "</unique>";
        // Because of this constraint, writing a second contract with an existing Name conflicts
        // with the first row, even when the two Id values differ.
        xml = xml + "<unique name='mfg_contract_name_key'>";
        xml = xml + "<unique-column name='name'/>";
        xml = xml + "</unique>";
        xml += "</table>";
        return xml;
    }

    /**
     * Getter of AD_Client_ID<br>
     * Column Name AD_Client_ID
	 * @return BigDecimal
	 */
    public BigDecimal getAD_Client_ID() {
        return AD_Client_ID;
    }

    /** 
	 * Setter of AD_Client_ID<br>
	 * Column Name AD_Client_ID
	 */
    public void setAD_Client_ID(BigDecimal rhs) {
        // Stores the reference as given, with no null or range check. Required-column rules are
        // not enforced by the setters.
        this.AD_Client_ID = rhs;
    }

    /**
     * Getter of AD_Org_ID<br>
     * Column Name AD_Org_ID
	 * @return BigDecimal
	 */
    public BigDecimal getAD_Org_ID() {
        return AD_Org_ID;
    }

    /** 
	 * Setter of AD_Org_ID<br>
	 * Column Name AD_Org_ID
	 */
    public void setAD_Org_ID(BigDecimal rhs) {
        this.AD_Org_ID = rhs;
    }

    /**
     * Getter of Created<br>
     * Column Name Created
	 * @return Timestamp
	 */
    public Timestamp getCreated() {
        return Created;
    }

    /** 
	 * Setter of Created<br>
	 * Column Name Created
	 */
    public void setCreated(Timestamp rhs) {
        this.Created = rhs;
    }

    /**
     * Getter of CreatedBy<br>
     * Column Name CreatedBy
	 * @return BigDecimal
	 */
    public BigDecimal getCreatedBy() {
        return CreatedBy;
    }

    /** 
	 * Setter of CreatedBy<br>
	 * Column Name CreatedBy
	 */
    public void setCreatedBy(BigDecimal rhs) {
        this.CreatedBy = rhs;
    }

    /**
     * Getter of Description<br>
     * Column Name Description
	 * @return String
	 */
    public String getDescription() {
        return Description;
    }

    /** 
	 * Setter of Description<br>
	 * Column Name Description
	 */
    public void setDescription(String rhs) {
        this.Description = rhs;
    }

    /**
     * Getter of Id<br>
     * Column Name Id
	 * @return BigDecimal
	 */
    public BigDecimal getId() {
        return Id;
    }

    /** 
	 * Setter of Id<br>
	 * Column Name Id
	 */
    public void setId(BigDecimal rhs) {
        // Id is the key column in toXml. Changing it on a row that is already stored points the
        // bean at a different row.
        this.Id = rhs;
    }

    /**
     * Getter of InstructionFile<br>
     * Column Name InstructionFile
	 * @return String
	 */
    public String getInstructionFile() {
        return InstructionFile;
    }

    /** 
	 * Setter of InstructionFile<br>
	 * Column Name InstructionFile
	 */
    public void setInstructionFile(String rhs) {
        this.InstructionFile = rhs;
    }

    /**
     * Getter of IsActive<br>
     * Column Name IsActive
	 * @return String
	 */
    public String getIsActive() {
        return IsActive;
    }

    /** 
	 * Setter of IsActive<br>
	 * Column Name IsActive
	 */
    public void setIsActive(String rhs) {
        // No check is made that the value fits the one-character size given in ISACTIVE_SIZE.
        this.IsActive = rhs;
    }

    /**
     * Getter of IssueTrackingUrl<br>
     * Column Name IssueTrackingUrl
	 * @return String
	 */
    public String getIssueTrackingUrl() {
        return IssueTrackingUrl;
    }

    /** 
	 * Setter of IssueTrackingUrl<br>
	 * Column Name IssueTrackingUrl
	 */
    public void setIssueTrackingUrl(String rhs) {
        this.IssueTrackingUrl = rhs;
    }

    /**
     * Getter of LogoUrl<br>
     * Column Name LogoUrl
	 * @return String
	 */
    public String getLogoUrl() {
        return LogoUrl;
    }

    /** 
	 * Setter of LogoUrl<br>
	 * Column Name LogoUrl
	 */
    public void setLogoUrl(String rhs) {
        this.LogoUrl = rhs;
    }

    /**
     * Getter of Name<br>
     * Column Name Name
	 * @return String
	 */
    public String getName() {
        return Name;
    }

    /** 
	 * Setter of Name<br>
	 * Column Name Name
	 */
    public void setName(String rhs) {
        this.Name = rhs;
    }

    /**
     * Getter of No_Version<br>
     * Column Name No_Version
	 * @return String
	 */
    public String getNo_Version() {
        return No_Version;
    }

    /** 
	 * Setter of No_Version<br>
	 * Column Name No_Version
	 */
    public void setNo_Version(String rhs) {
        this.No_Version = rhs;
    }

    /**
     * Getter of ContractUrl<br>
     * Column Name ContractUrl
	 * @return String
	 */
    public String getContractUrl() {
        return ContractUrl;
    }

    /** 
	 * Setter of ContractUrl<br>
	 * Column Name ContractUrl
	 */
    public void setContractUrl(String rhs) {
        this.ContractUrl = rhs;
    }

    /**
     * Getter of PropertiesUrl<br>
     * Column Name PropertiesUrl
	 * @return String
	 */
    public String getPropertiesUrl() {
        return PropertiesUrl;
    }

    /** 
	 * Setter of PropertiesUrl<br>
	 * Column Name PropertiesUrl
	 */
    public void setPropertiesUrl(String rhs) {
        this.PropertiesUrl = rhs;
    }

    /**
     * Getter of State<br>
     * Column Name State
	 * @return String
	 */
    public String getState() {
        return State;
    }

    /** 
	 * Setter of State<br>
	 * Column Name State
	 */
    public void setState(String rhs) {
        this.State = rhs;
    }

    /**
     * Getter of Updated<br>
     * Column Name Updated
	 * @return Timestamp
	 */
    public Timestamp getUpdated() {
        return Updated;
    }

    /** 
	 * Setter of Updated<br>
	 * Column Name Updated
	 */
    public void setUpdated(Timestamp rhs) {
        this.Updated = rhs;
    }

    /**
     * Getter of UpdatedBy<br>
     * Column Name UpdatedBy
	 * @return BigDecimal
	 */
    public BigDecimal getUpdatedBy() {
        return UpdatedBy;
    }

    /** 
	 * Setter of UpdatedBy<br>
	 * Column Name UpdatedBy
	 */
    public void setUpdatedBy(BigDecimal rhs) {
        this.UpdatedBy = rhs;
    }

}
