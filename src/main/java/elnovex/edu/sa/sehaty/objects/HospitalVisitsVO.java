/*
 * Carries one hospital visit's details together with the patient's identifier and names, as
 * private string fields reached only through getter and setter pairs. Every field starts null, and
 * the setters store their argument unchecked, so empty, null or malformed values pass through
 * unchanged.
 */
package elnovex.edu.sa.sehaty.objects;

public class HospitalVisitsVO {

	/**
	 * encounterId is text, so an identifier with leading zeros such as "007" keeps them, and two
	 * ids must be compared with equals rather than ==.
	 */
	private String encounterId;
	private String service;
	private String  doctorName;
	private String  location;
	/**
	 * arriveTime and the three arrival date fields are independent strings; setting one neither
	 * updates nor checks the others, so callers must keep them describing the same moment.
	 */
	private String  arriveTime;
	/**
	 * emptyMsg sits on the same object as the visit data, and no code here links it to whether the
	 * other fields are set.
	 */
	private String  emptyMsg;
	private String  visitsTypeArabic;
	private String  arriveDateGregorianArabic;
	private String  arriveDateHijriArabic;
	private String  arriveDateOrg;
	private String  documentURL;
	private String  mrn;
	private String  fullNameFormatted;
	private String  nameArabic;
	
	
	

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

	public String getEncounterId() {
		return encounterId;
	}

	public void setEncounterId(String encounterId) {
		this.encounterId = encounterId;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(String arriveTime) {
		this.arriveTime = arriveTime;
	}

	public String getVisitsTypeArabic() {
		return visitsTypeArabic;
	}

	public void setVisitsTypeArabic(String visitsTypeArabic) {
		this.visitsTypeArabic = visitsTypeArabic;
	}

	public String getArriveDateGregorianArabic() {
		return arriveDateGregorianArabic;
	}

	public void setArriveDateGregorianArabic(String arriveDateGregorianArabic) {
		this.arriveDateGregorianArabic = arriveDateGregorianArabic;
	}

	public String getArriveDateHijriArabic() {
		return arriveDateHijriArabic;
	}

	public void setArriveDateHijriArabic(String arriveDateHijriArabic) {
		this.arriveDateHijriArabic = arriveDateHijriArabic;
	}

	public String getArriveDateOrg() {
		return arriveDateOrg;
	}

	public void setArriveDateOrg(String arriveDateOrg) {
		this.arriveDateOrg = arriveDateOrg;
	}

	public String getDocumentURL() {
		return documentURL;
	}

	public void setDocumentURL(String documentURL) {
		this.documentURL = documentURL;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEmptyMsg() {
		return emptyMsg;
	}

	public void setEmptyMsg(String emptyMsg) {
		this.emptyMsg = emptyMsg;
	}

	
	


	
	
	
}
