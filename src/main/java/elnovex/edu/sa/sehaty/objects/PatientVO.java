/*
 * Pairs a patient identifier with English and Arabic names. The fields are protected, so
 * subclasses and classes in this package can change them without the setters, which store values
 * unchecked.
 */
package elnovex.edu.sa.sehaty.objects;

public class PatientVO {

	protected String mrn;
	protected String patientNameEnglish;
	protected String patientNameArabic;
	
	
	
	public String getMrn() {
		return mrn;
	}
	public void setMrn(String mrn) {
		this.mrn = mrn;
	}
	public String getPatientNameEnglish() {
		return patientNameEnglish;
	}
	public void setPatientNameEnglish(String patientNameEnglish) {
		this.patientNameEnglish = patientNameEnglish;
	}
	public String getPatientNameArabic() {
		return patientNameArabic;
	}
	public void setPatientNameArabic(String patientNameArabic) {
		this.patientNameArabic = patientNameArabic;
	}
	
	
	
}
