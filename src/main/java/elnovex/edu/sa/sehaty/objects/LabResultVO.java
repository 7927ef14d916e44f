/*
 * Holds one lab result row, with its dates, group, instruction and range text plus the patient
 * identifier and names, as private strings with plain accessors. Nothing here converts or
 * validates a value. result and normalRange are both text and are never compared with each other
 * in this class.
 */
package elnovex.edu.sa.sehaty.objects;

public class LabResultVO {

	private String id;
	/**
	 * enentId and id are separate fields; no accessor derives one from the other.
	 */
	private String enentId;
	/**
	 * GregorianDateFormated and GregorianDate begin with a capital letter, so their setters can
	 * assign without this. only because the parameter names start lowercase; renaming a parameter
	 * to match the field exactly would turn the line into a self-assignment and leave the field
	 * null.
	 */
	private String  GregorianDateFormated;
	private String  GregorianDate;
	private String  result;
	private String unit;
	private String time;
	private String groupName;
	private String emptyMsg;
	private String  mrn;
	private String  fullNameFormatted;
	private String  nameArabic;
	private String instruction;
	private String normalRange;
		
	
	
	
	
	public String getMrn() {
		return mrn;
	}
	public void setMrn(String mrn) {
		this.mrn = mrn;
	}
	public String getFullNameFormatted() {
		return fullNameFormatted;
	}
	public void setFullNameFormatted(String fullNameFormatted) {
		this.fullNameFormatted = fullNameFormatted;
	}
	
	public String getNameArabic() {
		return nameArabic;
	}
	public void setNameArabic(String nameArabic) {
		this.nameArabic = nameArabic;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getGregorianDateFormated() {
		return GregorianDateFormated;
	}
	public void setGregorianDateFormated(String gregorianDateFormated) {
		GregorianDateFormated = gregorianDateFormated;
	}
	public String getGregorianDate() {
		return GregorianDate;
	}
	public void setGregorianDate(String gregorianDate) {
		GregorianDate = gregorianDate;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getEmptyMsg() {
		return emptyMsg;
	}
	public void setEmptyMsg(String emptyMsg) {
		this.emptyMsg = emptyMsg;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getInstruction() {
		return instruction;
	}
	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}
	public String getNormalRange() {
		return normalRange;
	}
	public void setNormalRange(String normalRange) {
		this.normalRange = normalRange;
	}
	public String getEnentId() {
		return enentId;
	}
	public void setEnentId(String enentId) {
		this.enentId = enentId;
	}

	
	
	
}
