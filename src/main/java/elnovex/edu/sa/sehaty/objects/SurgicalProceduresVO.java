/*
 * Holds one surgical case record as private strings, each with a plain getter and setter: case
 * identifiers, procedure name, several date strings, a document link, doctor name and patient
 * identifier.
 */
package elnovex.edu.sa.sehaty.objects;

public class SurgicalProceduresVO {

	
	private String surgCaseId;
	private String procedureName;
	private String caseNumber;
	/**
	 * hijriDate, gregorianDate and Date are kept separately; nothing here converts between
	 * calendars or checks that they agree.
	 */
	private String hijriDate;
	private String gregorianDate;
	/**
	 * setDate assigns Date without this. because its parameter is lowercase date. In expression
	 * contexts inside this class, such as Date.from(...), the simple name Date resolves to this
	 * String field rather than to java.util.Date, so such uses need the fully qualified type name.
	 */
	private String Date;
	private String documentURL;
	private String doctorName;
	private String emptyMsg;
	private String mrn;
	
	
	
	

	public String getMrn() {
		return mrn;
	}

	public void setMrn(String mrn) {
		this.mrn = mrn;
	}

	public String getSurgCaseId() {
		return surgCaseId;
	}

	public void setSurgCaseId(String surgCaseId) {
		this.surgCaseId = surgCaseId;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String date) {
		Date = date;
	}

	public String getHijriDate() {
		return hijriDate;
	}

	public void setHijriDate(String hijriDate) {
		this.hijriDate = hijriDate;
	}

	public String getGregorianDate() {
		return gregorianDate;
	}

	public void setGregorianDate(String gregorianDate) {
		this.gregorianDate = gregorianDate;
	}

	public String getDocumentURL() {
		return documentURL;
	}

	public void setDocumentURL(String documentURL) {
		this.documentURL = documentURL;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getEmptyMsg() {
		return emptyMsg;
	}

	public void setEmptyMsg(String emptyMsg) {
		this.emptyMsg = emptyMsg;
	}
	
	
	
}
