/*
 * Holds the figures of a manufacturing capacity type as ints: setup, move and operation times, a
 * standard deviation of the operation time, a unit cost, a grouping size and a minimum count, plus
 * an instruction file name. The full constructor passes the shared values to STDObject and then
 * copies each figure. The no-argument constructor leaves every figure at 0 and the file at null.
 * No units are fixed in this class, and no setter checks its value.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public class MFG_CapacityType extends STDObject {

	// Attributes

	/** durée de mise en place */
	private int setupTime;
	/** durée d'aller-retour */
	private int moveTime;
	/** durée de l'operation */
	private int operationTime;
	/** deviation standard de la durée de loperation */
	private int stdDevTime;
	/** coût par article */
	private int unitaryCost;
	/** taille de regroupement */
	private int groupingSize;
	/** minimum d'articles*/
	private int wipMinimum;
	
	/** fichier d'instruction*/
	private String instructionFile;
	
	/** Constructeur par defaut */
	public MFG_CapacityType() {
	}
	
	
	/** Constructeur */
	public MFG_CapacityType(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, int aSetupTime, int aMoveTime, int aOperationTime, int aStdDevTime,
			int aUnitaryCost, int aGroupingSize, int aWipMinimum, String aInstructionFile) {
		
		// The thirteen shared values must keep STDObject's order. The capacity-type values can
		// only be stored after this super call, since Java requires the super call to come first.
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode, aAttributes, aLabel,
				aDescription, aComment);
		
		// Seven of the int arguments are adjacent, so swapping two of them, such as aSetupTime and
		// aMoveTime, compiles and silently stores each value in the other's field.
		this.setupTime = aSetupTime;
		this.moveTime = aMoveTime;
		this.operationTime = aOperationTime;
		this.stdDevTime = aStdDevTime;
		this.unitaryCost = aUnitaryCost;
		this.groupingSize = aGroupingSize;
		this.wipMinimum = aWipMinimum;
		this.instructionFile = aInstructionFile;
	}

	public int getSetupTime() {
		return this.setupTime;
	}

	public void setSetupTime(int aSetupTime) {
		this.setupTime = aSetupTime;
	}

	public int getMoveTime() {
		return this.moveTime;
	}

	public void setMoveTime(int aMoveTime) {
		this.moveTime = aMoveTime;
	}

	public int getOperationTime() {
		return this.operationTime;
	}

	public void setOperationTime(int aOperationTime) {
		this.operationTime = aOperationTime;
	}

	public int getStdDevTime() {
		return this.stdDevTime;
	}

	public void setStdDevTime(int aStdDevTime) {
		this.stdDevTime = aStdDevTime;
	}

	public int getUnitaryCost() {
		return this.unitaryCost;
	}

	public void setUnitaryCost(int aUnitaryCost) {
		this.unitaryCost = aUnitaryCost;
	}

	public int getGroupingSize() {
		return this.groupingSize;
	}

	public void setGroupingSize(int aGroupingSize) {
		this.groupingSize = aGroupingSize;
	}

	public int getWipMinimum() {
		return this.wipMinimum;
	}

	public void setWipMinimum(int aWipMinimum) {
		this.wipMinimum = aWipMinimum;
	}

	public String getInstructionFile() {
		return this.instructionFile;
	}

	public void setInstructionFile(String aInstructionFile) {
		this.instructionFile = aInstructionFile;
	}


	@Override
	public String toString() {
		// Prints only the fields declared here, in declaration order, with no inherited ones.
		return "MFG_CapacityType [setupTime=" + this.setupTime + ", moveTime=" + this.moveTime + ", operationTime=" + this.operationTime
				+ ", stdDevTime=" + this.stdDevTime + ", unitaryCost=" + this.unitaryCost + ", groupingSize=" + this.groupingSize
				+ ", wipMinimum=" + this.wipMinimum + ", instructionFile=" + this.instructionFile + "]";
	}

}
