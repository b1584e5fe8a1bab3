/*
 * Holds one alarm record: a level kept both as text and as an int, a type, a plage number, target
 * services, a product id and a description. It renders the record in two formats, a pipe-separated
 * line and an <Error> XML element stamped with the current time. toString and write(File) produce
 * the line, and toXml(String) turns such a line back into XML. The path-and-family constructor
 * prepares an object for write(String...), which stores the fields and saves them to a new
 * temporary file under DATA_PATH/family/alerts. The full constructor instead builds alarm_Xml
 * straight away.
 */
package org.quateria.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;

public class Alarm_Action {

	public String alarm_Family;
	public String Alarm_Level;
	/**
	 * Parsed copy of Alarm_Level. setAlarm_Level keeps the two in step, so assigning either public
	 * field directly lets them drift apart.
	 */
	public int    intAlarm_Level;	
	public String alarm_Type;
	public int    no_Plage;
	public String To_Services;
	public BigDecimal  Product_Id;
	public String description;		

	/**
	 * Built only by the full constructor; the setters never refresh it.
	 */
	public String alarm_Xml;

	public String DATA_PATH;

	
	/**
	 * Alarm_Action	
	 * @param  path		
	 * @param  family		
	 */
	public Alarm_Action(String path, String family){
		// Only the directory and family are set; the alarm fields stay null or zero until
		// write(String...) fills them.
		DATA_PATH     = path;
		alarm_Family  = family;
	}


	/**
	 * Alarm_Action	
	 * @param  alarm_Family			
	 * @param  Alarm_Level				
	 * @param  alarm_Type				
	 * @param  no_Plage				
	 * @param  To_Services				
	 * @param  Product_Id				
	 * @param  description				
	 */	
	public Alarm_Action (String alarm_Family, String Alarm_Level, String alarm_Type, int no_Plage, String To_Services,
			             BigDecimal Product_Id, String description){
		this.alarm_Family = alarm_Family;
		setAlarm_Level(Alarm_Level);
		this.alarm_Type = alarm_Type;
		this.no_Plage = no_Plage;
		this.To_Services = To_Services;
		this.Product_Id = Product_Id;
		this.description = description;
		
		/* creation de l'alerte */
		this.alarm_Xml = this.toXml(Integer.parseInt(Alarm_Level),alarm_Type, no_Plage, To_Services,Product_Id,description);

	}

	/**
	 * setter
	 * @param Alarm_Level
	 */
	public void setAlarm_Level(String Alarm_Level) {
		this.Alarm_Level = Alarm_Level;
		// Alarm_Level is replaced before parsing, so a non-integer such as "high" throws
		// NumberFormatException with intAlarm_Level still holding its old value.
		intAlarm_Level = Integer.parseInt(Alarm_Level);
	}




	/**
	 * setter
	 * @param alarm_Type
	 */	
	public void setAlarm_Type(String alarm_Type){
		this.alarm_Type = alarm_Type;
	}

	/**
	 * setter
	 * @param no_Plage
	 */	
	public void setNo_Plage(int no_Plage){
		this.no_Plage = no_Plage;
	}

	
	/**
	 * setter
	 * @param To_Services
	 */	
	public void setTo_Services(String To_Services){
		this.To_Services = To_Services;
	}

	/**
	 * setter
	 * @param  Product_Id
	 */		
	public void setProduct_Id(BigDecimal Product_Id){
		this.Product_Id = Product_Id;
	}
	
	/**
	 * setter
	 * @param description
	 */		
	public void setDescription(String description){
		this.description = description;
	}	

	/**
	 * getter
	 */	
	public String getAlarm_Level(){
		return Alarm_Level;
	}
	
	/**
	 * getter
	 * @return int
	 */
	public int getIntAlarm_Level() {
		return intAlarm_Level;
	}
	
	/**
	 * getter
	 */
	public String getAlarm_Type() {
		return alarm_Type;
	}
	
	/**
	 * getter
	 */
	public int getNo_Plage() { 
		return no_Plage;
	}	
	
	/**
	 * getter
	 */
	public String getTo_Services() {
		return To_Services;
	}
	
	/**
	 * getter
	 */
	public BigDecimal getProduct_Id() { 
		return Product_Id;
	}
	
	/**
	 * getter
	 */
	public String getDescription() { 
		return description;
	} 




	public String toString(){
		// Same field order that write(File) saves and toXml(String) reads. For example, level
		// "30", type "DB", plage 2, services "ops", product 15 and description "disk full" give
		// 30|DB|2|ops|15|disk full, and null fields print as null.
		return Alarm_Level + "|" +
		alarm_Type + "|" +
		no_Plage  + "|" +
		To_Services + "|" +
		Product_Id + "|" +
		description;
	}


	/**
	 * Shared by both write methods: f is the last temp file created and writer is the stream of
	 * the current write.
	 */
	private BufferedWriter writer;
	private File alertDir;
	private File f;

	public boolean write(String Alarm_Level, String alarm_Type, 
			int no_Plage, String To_Services,
			String _Product_Id , String description ) {
		/*ecriture d'une alarme en fichier disque*/
		/* create temp file */
		alertDir = new File(new File(DATA_PATH,alarm_Family),"alerts");
		// The mkdirs result is not checked; if the directory still cannot be made, createTempFile
		// throws and the method returns false.
		if(!alertDir.exists()) alertDir.mkdirs();
		try {
			// The name is mage, then generated digits, then alert, so each alarm gets its own new
			// file.
			f = File.createTempFile("mage","alert",alertDir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		//setting; Alarm_Level must be a whole number, or NumberFormatException escapes as for
		// _Product_Id below
		setAlarm_Level(Alarm_Level);
		this.alarm_Type = alarm_Type;
		this.no_Plage = no_Plage;
		this.To_Services = To_Services;
		this.Product_Id = new BigDecimal(_Product_Id);
		this.description = description;
		/* write alert */
		return write(f);
	}

	public boolean write(File f) {
		if (f!=null)	
			try {
				// FileWriter without append replaces any earlier content, leaving one line with no
				// trailing newline.
				writer = new BufferedWriter(new FileWriter(f));
				writer.write(Alarm_Level + "|" +
						alarm_Type + "|" +
						no_Plage  + "|" +
						To_Services + "|" +
						Product_Id + "|" +
						description);
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (writer != null) writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		// A null file writes nothing and still returns true; false comes only from an IOException
		// while opening or writing.
		return true;
	}	

	public String toXml(String text){

		// Expects at least six pipe-separated fields, empty ones kept; fewer throw
		// ArrayIndexOutOfBoundsException, and a description containing a pipe is cut at that pipe.
		// Values are inserted without XML escaping.
		String[] toxmlArray = text.split("\\|", -1);
		String xmlStr =
			"".concat("<Error>").
			concat("<AlarmLevel>"+toxmlArray[0]+"</AlarmLevel>").
			concat("<AlarmType>"+toxmlArray[1]+"</AlarmType>").
			concat("<NoPlage>"  +toxmlArray[2]+"</NoPlage>").
			concat("<AlarmDate>"+java.util.Calendar.getInstance().getTime().toString()+"</AlarmDate>").
			concat("<To_Services>"+toxmlArray[3]+"</To_Services>").
			concat("<Product_Id>"+toxmlArray[4]+"</Product_Id>").
			concat("<free1>free1</free1>").
			concat("<free2>free2</free2>").
			concat("<AlarmStr>"+toxmlArray[5]+"</AlarmStr>").
			concat("</Error>");
		return xmlStr;
	}	



	/**
	 * Uses only its arguments, so it neither reads nor changes the object's fields.
	 */
	public String toXml( int Alarm_Level, String alarm_Type, 
			int no_Plage, String To_Services,
			BigDecimal Product_Id, String description ){

		String xmlStr =
			"".concat("<Error>").
			concat("<AlarmLevel>"+Alarm_Level+"</AlarmLevel>").
			concat("<AlarmType>"+alarm_Type+"</AlarmType>").
			concat("<NoPlage>"  +no_Plage+"</NoPlage>").
			concat("<AlarmDate>"+java.util.Calendar.getInstance().getTime().toString()+"</AlarmDate>").
			concat("<To_Services>"+To_Services+"</To_Services>").
			concat("<Product_Id>"+Product_Id+"</Product_Id>").
			concat("<free1>free1</free1>").
			concat("<free2>free2</free2>").
			concat("<AlarmStr>"+description+"</AlarmStr>").
			concat("</Error>");
		return xmlStr;
	}	

}
