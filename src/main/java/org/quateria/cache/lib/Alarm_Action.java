/*
 * Holds one alarm record (level, type, plage number, target services, product id and description)
 * and renders it either as a pipe-separated line written to a file or as an XML Error element. The
 * two-argument constructor sets only the data path and family, which write(String, ...) needs to
 * build the alerts directory. That method creates a uniquely named file there, copies its
 * arguments into the fields and hands off to write(File), which serialises those fields. The
 * seven-argument constructor fills the fields and builds alarm_Xml at once.
 */
package org.quateria.cache.lib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;

public class Alarm_Action {

	public String Alarm_Level;
	public int intAlarm_Level;
	public String alarm_Type;
	public int no_Plage;
	public String To_Services;
	public BigDecimal Product_Id;
	public String description;
	private BufferedWriter writer;
	public String alarm_Family;
	public String DATA_PATH;
	private File alarmDir;
	private File tempFile;
	public String alarm_Xml;

	public Alarm_Action(String p, String f) {
		DATA_PATH = p;
		alarm_Family = f;
	}

	public Alarm_Action(String family, String level, String type, int no_Plage,
			String ToServices, BigDecimal Product_Id, String message) {
		alarm_Family = family;
		// The level is parsed here, so a non-numeric level throws NumberFormatException before
		// alarm_Xml is built.
		setAlarm_Level(level);
		alarm_Type = type;
		this.no_Plage = no_Plage;
		To_Services = ToServices;
		this.Product_Id = Product_Id;
		description = message;
		// alarm_Xml records the current time once, at construction; later setter calls do not
		// update it.
		alarm_Xml = toXml(Integer.parseInt(level), type, no_Plage, ToServices,
				Product_Id, message);
	}

	/**
	 * Keeps the string and int forms together, e.g. "3" stores "3" and 3. Alarm_Level is assigned
	 * before parsing, so a non-numeric value changes it but leaves intAlarm_Level as it was.
	 */
	public void setAlarm_Level(String alarm_Level) {
		Alarm_Level = alarm_Level;
		intAlarm_Level = Integer.parseInt(alarm_Level);
	}

	public void setAlarm_Type(String alarm_Type) {
		this.alarm_Type = alarm_Type;
	}

	public void setNo_Plage(int no_Plage) {
		this.no_Plage = no_Plage;
	}

	public void setTo_Services(String to_Services) {
		To_Services = to_Services;
	}

	public void setProduct_Id(BigDecimal product_Id) {
		Product_Id = product_Id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAlarm_Level() {
		return Alarm_Level;
	}

	public int getIntAlarm_Level() {
		return intAlarm_Level;
	}

	public String getAlarm_Type() {
		return alarm_Type;
	}

	public int getNo_Plage() {
		return no_Plage;
	}

	public String getTo_Services() {
		return To_Services;
	}

	public BigDecimal getProduct_Id() {
		return Product_Id;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// The field order matches write(File) and the six fields toXml(String) expects, so this
		// output can be passed to toXml(String).
		return Alarm_Level + "|" + alarm_Type + "|" + no_Plage + "|"
				+ To_Services + "|" + Product_Id + "|" + description;

	}

	public boolean write(String level, String type, int no_Plage,
			String ToServices, String Product_Id, String message) {

		// The path is DATA_PATH/alarm_Family/alerts. The mkdirs result is not checked; a directory
		// that cannot be made shows up as an IOException from createTempFile.
		alarmDir = new File(new File(DATA_PATH, alarm_Family), "alerts");
		if (!alarmDir.exists())
			alarmDir.mkdirs();
		try {
			// createTempFile picks a name not already used in alarmDir, built from the given
			// prefix and suffix, so each call gets its own file.
			tempFile = File.createTempFile("mage", "alert", alarmDir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The fields change only after the file exists, so a failed createTempFile leaves the
		// previous values. A non-numeric Product_Id throws NumberFormatException, which is not
		// caught here.
		setAlarm_Level(level);
		this.alarm_Type = type;
		this.no_Plage = no_Plage;
		To_Services = ToServices;
		this.Product_Id = new BigDecimal(Product_Id);
		description = message;
		return write(tempFile);
	}

	/**
	 * A null file returns true without writing anything. Otherwise the file is overwritten with
	 * one line and no trailing newline.
	 */
	public boolean write(File f) {

		if (f != null) {
			try {
				writer = new BufferedWriter(new FileWriter(f));
				writer.write(Alarm_Level + "|" + alarm_Type + "|" + no_Plage
						+ "|" + To_Services + "|" + Product_Id + "|"
						+ description);
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closes the writer when write or flush threw before the close in the try block;
				// closing an already closed BufferedWriter has no effect.
				try {
					if (writer != null)
						writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;

	}

	public String toXml(String message) {
		// A limit of -1 keeps trailing empty fields, so "3|T|1|S|5|" gives tags[5] = "". Input
		// with fewer than six fields throws ArrayIndexOutOfBoundsException, and a description
		// containing '|' is cut at that pipe.
		String tags[] = message.split("\\|", -1);
		String msg = "";

		msg = "".concat("<Error>");
		msg = msg.concat("<AlarmLevel>" + tags[0] + "</AlarmLevel>");
		msg = msg.concat("<AlarmType>" + tags[1] + "</AlarmType>");
		msg = msg.concat("<NoPlage>" + tags[2] + "</NoPlage>");
		// The date is the time of this call, in Date.toString form, not a value taken from the
		// message.
		msg = msg.concat("<AlarmDate>"
				+ Calendar.getInstance().getTime().toString() + "</AlarmDate>");
		msg = msg.concat("<To_Services>" + tags[3] + "</To_Services>");
		msg = msg.concat("<Product_Id>" + tags[4] + "</Product_Id>");
		msg = msg.concat("<free1>free1</free1>");
		msg = msg.concat("<free2>free2</free2>");
		msg = msg.concat("<AlarmStr>" + tags[5] + "</AlarmStr>");
		msg = msg.concat("</Error>");
		return msg;
	}

	/**
	 * Builds the same elements in the same order as toXml(String), but from typed values; a null
	 * Product_Id prints as "null".
	 */
	public String toXml(int level, String type, int no_Plage,
			String ToServices, BigDecimal Product_Id, String message) {
		String msg = "";
		msg = "".concat("<Error>");
		msg = msg.concat("<AlarmLevel>" + level + "</AlarmLevel>");
		msg = msg.concat("<AlarmType>" + type + "</AlarmType>");
		msg = msg.concat("<NoPlage>" + no_Plage + "</NoPlage>");
		msg = msg.concat("<AlarmDate>"
				+ Calendar.getInstance().getTime().toString() + "</AlarmDate>");
		msg = msg.concat("<To_Services>" + ToServices + "</To_Services>");
		msg = msg.concat("<Product_Id>" + Product_Id + "</Product_Id>");
		msg = msg.concat("<free1>free1</free1>");
		msg = msg.concat("<free2>free2</free2>");
		msg = msg.concat("<AlarmStr>" + message + "</AlarmStr>");
		msg = msg.concat("</Error>");
		return msg;
	}
}
