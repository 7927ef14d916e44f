/*
 * Holds one employee and one dependent as paired records, each with a mobile number, an id field,
 * an MRN, an English name, full formatted names in English and Arabic, sex, confidentiality level
 * and an appointment flag. It also stores the relationship between them, an alias and an
 * empty-message text. All methods are plain getters and setters with no checks or derived values.
 */
package elnovex.edu.sa.sehaty.objects;

/**
 * Unlike AppointmentVO, this class does not implement Serializable. Writing an instance with
 * ObjectOutputStream throws NotSerializableException.
 */
public class DependentVO {
    protected String employeeMobileNumber;
    protected String employeeNumber;
    /**
     * Employee and dependent fields are filled independently, so setting a dependent value never
     * touches the matching employee value.
     */
    protected String employeeMRN;
    protected String englishEmployeeName;
    protected String englishEmployeeFullFormattedName;
    protected String arabicEmployeeFullFormattedName;
    /**
     * Sex and confidentiality level are plain strings, and no set of allowed values is checked
     * here.
     */
    protected String englishEmployeeSex;
    protected String englishEmployeeConfidentialityLevel;
    protected String dependentMobileNumber;
    protected String dependentBadge;
    protected String dependentMRN;
    protected String englishDependentName;
    protected String englishDependentFullFormattedName;
    protected String arabicDependentFullFormattedName;
    protected String englishDependentSex;
    protected String englishDependentConfidentialityLevel;
    /**
     * The appointment flags are Boolean wrappers, so null means never set. Using a null flag
     * directly in an if, or assigning it to a boolean, throws NullPointerException.
     */
    protected Boolean employeeHasAppointment;
    protected Boolean dependentHasAppointment;
    /**
     * The relationship is a single string for the pair, and no employee or dependent field is
     * derived from it.
     */
    protected String employeeDependentRelationship;

    /**
     * emptyMsg is private while the data fields are protected. Other classes in this package can
     * read the data fields directly, but emptyMsg only through its accessors.
     */
    private String emptyMsg;
    /**
     * alias is stored beside the names and is not derived from either person's name.
     */
    protected String alias;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getEmployeeMRN() {
        return employeeMRN;
    }

    public void setEmployeeMRN(String employeeMRN) {
        this.employeeMRN = employeeMRN;
    }

    public String getEnglishEmployeeName() {
        return englishEmployeeName;
    }

    public void setEnglishEmployeeName(String englishEmployeeName) {
        this.englishEmployeeName = englishEmployeeName;
    }

    public String getEnglishEmployeeFullFormattedName() {
        return englishEmployeeFullFormattedName;
    }

    public void setEnglishEmployeeFullFormattedName(String englishEmployeeFullFormattedName) {
        this.englishEmployeeFullFormattedName = englishEmployeeFullFormattedName;
    }

    public String getArabicEmployeeFullFormattedName() {
        return arabicEmployeeFullFormattedName;
    }

    public void setArabicEmployeeFullFormattedName(String arabicEmployeeFullFormattedName) {
        this.arabicEmployeeFullFormattedName = arabicEmployeeFullFormattedName;
    }

    public String getEnglishEmployeeSex() {
        return englishEmployeeSex;
    }

    public void setEnglishEmployeeSex(String englishEmployeeSex) {
        this.englishEmployeeSex = englishEmployeeSex;
    }

    public String getEnglishEmployeeConfidentialityLevel() {
        return englishEmployeeConfidentialityLevel;
    }

    public void setEnglishEmployeeConfidentialityLevel(String englishEmployeeConfidentialityLevel) {
        this.englishEmployeeConfidentialityLevel = englishEmployeeConfidentialityLevel;
    }

    public String getEmployeeMobileNumber() {
        return employeeMobileNumber;
    }

    public void setEmployeeMobileNumber(String employeeMobileNumber) {
        this.employeeMobileNumber = employeeMobileNumber;
    }

    public String getDependentBadge() {
        return dependentBadge;
    }

    public void setDependentBadge(String dependentBadge) {
        this.dependentBadge = dependentBadge;
    }

    public String getDependentMRN() {
        return dependentMRN;
    }

    public void setDependentMRN(String dependentMRN) {
        this.dependentMRN = dependentMRN;
    }

    public String getEnglishDependentName() {
        return englishDependentName;
    }

    public void setEnglishDependentName(String englishDependentName) {
        this.englishDependentName = englishDependentName;
    }

    public String getEnglishDependentFullFormattedName() {
        return englishDependentFullFormattedName;
    }

    public void setEnglishDependentFullFormattedName(String englishDependentFullFormattedName) {
        this.englishDependentFullFormattedName = englishDependentFullFormattedName;
    }

    public String getArabicDependentFullFormattedName() {
        return arabicDependentFullFormattedName;
    }

    public void setArabicDependentFullFormattedName(String arabicDependentFullFormattedName) {
        this.arabicDependentFullFormattedName = arabicDependentFullFormattedName;
    }

    public String getEnglishDependentSex() {
        return englishDependentSex;
    }

    public void setEnglishDependentSex(String englishDependentSex) {
        this.englishDependentSex = englishDependentSex;
    }

    public String getEnglishDependentConfidentialityLevel() {
        return englishDependentConfidentialityLevel;
    }

    public void setEnglishDependentConfidentialityLevel(String englishDependentConfidentialityLevel) {
        this.englishDependentConfidentialityLevel = englishDependentConfidentialityLevel;
    }

    public String getDependentMobileNumber() {
        return dependentMobileNumber;
    }

    public void setDependentMobileNumber(String dependentMobileNumber) {
        this.dependentMobileNumber = dependentMobileNumber;
    }

    public String getEmployeeDependentRelationship() {
        return employeeDependentRelationship;
    }

    public void setEmployeeDependentRelationship(String employeeDependentRelationship) {
        this.employeeDependentRelationship = employeeDependentRelationship;
    }

    /**
     * Returns the stored Boolean as it is, so callers get null rather than false when the flag was
     * never set.
     */
    public Boolean getEmployeeHasAppointment() {
        return employeeHasAppointment;
    }

    public void setEmployeeHasAppointment(Boolean employeeHasAppointment) {
        this.employeeHasAppointment = employeeHasAppointment;
    }

    public Boolean getDependentHasAppointment() {
        return dependentHasAppointment;
    }

    public void setDependentHasAppointment(Boolean dependentHasAppointment) {
        this.dependentHasAppointment = dependentHasAppointment;
    }

    public String getEmptyMsg() {
        return emptyMsg;
    }

    public void setEmptyMsg(String emptyMsg) {
        this.emptyMsg = emptyMsg;
    }
}
