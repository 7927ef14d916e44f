/*
 * Holds one employee's contact details, identity, organisational placement, grade, leave status
 * and image location as mutable properties, each read and written through a plain getter and
 * setter pair. No constructor is declared, so a new instance has every field null until its
 * setters run. Nothing here checks that any field is filled, well formed or consistent with
 * another.
 */
package elnovex.edu.sa.sehaty.objects;

/**
 * Fields are protected rather than private, so a subclass or any class in this package can change
 * them directly without going through the setters. No equals or hashCode override exists, so two
 * instances holding identical values are unequal under equals and act as separate keys in
 * hash-based collections.
 */
public class EmployeeVO {

	/**
	 * Contact values are stored exactly as given, with no digit, length or address syntax check;
	 * null and an empty string are both accepted and stay distinct.
	 */
	protected String workExtensionNumber;
	protected String mobileNumber;
	protected String businessMobileNumber;
	protected String pagerNumber;
	protected String shortCode;
	protected String emailAddress;
	
	/**
	 * personId is an Integer, so it can be null; while unset, unboxing it, for example in personId
	 * == 5 or by assigning it to an int, throws NullPointerException.
	 */
	protected Integer personId;
	/**
	 * employeeNumber is a separate String from personId, and nothing here derives one from the
	 * other or keeps them matched.
	 */
	protected String employeeNumber;
	/**
	 * English and Arabic names and the English-only organisational levels are filled
	 * independently; setting one language never fills the other.
	 */
	protected String englishFullName;
	protected String arabicFullName;
	protected String englishJobTitle;
	protected String englishPositionName;
	protected String englishHospital;
	protected String englishBranch;
	protected String englishGroup;
	protected String englishDivision;
	protected String englishDepartment;
	protected String englishSection;
	protected String englishUnit;
	protected String englishTitle;
	protected String englishGender;
	protected String englishNationality;
	/**
	 * Grades and step are text, so they compare as strings: "10".compareTo("9") is negative,
	 * putting "10" before "9".
	 */
	protected String employeeGrade;
	protected String employeeStep;
    protected String positionGrade;

	
	/**
	 * leaveBalance is text, so arithmetic needs parsing first: Double.parseDouble("12.5") gives
	 * 12.5, while "abc" makes that call throw NumberFormatException.
	 */
	protected String leaveBalance;
	/**
	 * onLeaveFlag accepts any Integer or null, with no allowed values enforced, and it carries the
	 * same unboxing caution as personId.
	 */
	protected Integer onLeaveFlag;

	
	/**
	 * imageLocation is kept as plain text; nothing here checks that it resolves to anything.
	 */
	protected String imageLocation;
	
	
	
	
	
	public Integer getPersonId() {
		return personId;
	}
	public void setPersonId(Integer personId) {
		this.personId = personId;
	}
	public String getEnglishFullName() {
		return englishFullName;
	}
	public void setEnglishFullName(String englishFullName) {
		this.englishFullName = englishFullName;
	}
	public String getArabicFullName() {
		return arabicFullName;
	}
	public void setArabicFullName(String arabicFullName) {
		this.arabicFullName = arabicFullName;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public String getEmployeeNumber() {
		return employeeNumber;
	}
	public void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
	}
	public String getEnglishPositionName() {
		return englishPositionName;
	}
	public void setEnglishPositionName(String englishPositionName) {
		this.englishPositionName = englishPositionName;
	}
	public String getEnglishJobTitle() {
		return englishJobTitle;
	}
	public void setEnglishJobTitle(String englishJobTitle) {
		this.englishJobTitle = englishJobTitle;
	}
	public String getWorkExtensionNumber() {
		return workExtensionNumber;
	}
	public void setWorkExtensionNumber(String workExtensionNumber) {
		this.workExtensionNumber = workExtensionNumber;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public String getBusinessMobileNumber() {
		return businessMobileNumber;
	}
	public void setBusinessMobileNumber(String businessMobileNumber) {
		this.businessMobileNumber = businessMobileNumber;
	}
	public String getPagerNumber() {
		return pagerNumber;
	}
	public void setPagerNumber(String pagerNumber) {
		this.pagerNumber = pagerNumber;
	}
	public String getShortCode() {
		return shortCode;
	}
	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}
	public String getEnglishHospital() {
		return englishHospital;
	}
	public void setEnglishHospital(String englishHospital) {
		this.englishHospital = englishHospital;
	}
	public String getEnglishBranch() {
		return englishBranch;
	}
	public void setEnglishBranch(String englishBranch) {
		this.englishBranch = englishBranch;
	}
	public String getEnglishGroup() {
		return englishGroup;
	}
	public void setEnglishGroup(String englishGroup) {
		this.englishGroup = englishGroup;
	}
	public String getEnglishDivision() {
		return englishDivision;
	}
	public void setEnglishDivision(String englishDivision) {
		this.englishDivision = englishDivision;
	}
	public String getEnglishDepartment() {
		return englishDepartment;
	}
	public void setEnglishDepartment(String englishDepartment) {
		this.englishDepartment = englishDepartment;
	}
	public String getEnglishSection() {
		return englishSection;
	}
	public void setEnglishSection(String englishSection) {
		this.englishSection = englishSection;
	}
	public String getEnglishUnit() {
		return englishUnit;
	}
	public void setEnglishUnit(String englishUnit) {
		this.englishUnit = englishUnit;
	}
	public String getEnglishTitle() {
		return englishTitle;
	}
	public void setEnglishTitle(String englishTitle) {
		this.englishTitle = englishTitle;
	}
	public String getEnglishGender() {
		return englishGender;
	}
	public void setEnglishGender(String englishGender) {
		this.englishGender = englishGender;
	}
	public String getEnglishNationality() {
		return englishNationality;
	}
	public void setEnglishNationality(String englishNationality) {
		this.englishNationality = englishNationality;
	}
    public String getPositionGrade() {
		return positionGrade;
	}
	public void setPositionGrade(String positionGrade) {
		this.positionGrade = positionGrade;
	}
	public String getEmployeeGrade() {
		return employeeGrade;
	}
	public void setEmployeeGrade(String employeeGrade) {
		this.employeeGrade = employeeGrade;
	}
	public String getEmployeeStep() {
		return employeeStep;
	}
	public void setEmployeeStep(String employeeStep) {
		this.employeeStep = employeeStep;
	}
	public String getLeaveBalance() {
		return leaveBalance;
	}
	public void setLeaveBalance(String leaveBalance) {
		this.leaveBalance = leaveBalance;
	}
	public Integer getOnLeaveFlag() {
		return onLeaveFlag;
	}
	public void setOnLeaveFlag(Integer onLeaveFlag) {
		this.onLeaveFlag = onLeaveFlag;
	}
	public String getImageLocation() {
		return imageLocation;
	}
	public void setImageLocation(String imageLocation) {
		this.imageLocation = imageLocation;
	}

}
