/*
 * Holds the data for one appointment: patient and provider names, visit type, specialty, place and
 * location in English and Arabic, the visit date in Hijri and Gregorian forms, and availability as
 * lists of days, slots, shifts and ids. Every method is a plain getter or setter with no checks,
 * so nothing keeps related fields in step. The declared field types (String, Integer, Calendar,
 * ArrayList) are all serializable, so an instance can go through Java serialization whole.
 */
package elnovex.edu.sa.sehaty.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape. Adding, removing or
 * retyping a field or a non-private method changes that value, and data serialized before the
 * change then fails to read back with InvalidClassException.
 */
public class AppointmentVO implements Serializable {

    /**
     * Numeric ids use Integer, so they are null until set. Unboxing an unset value into an int
     * throws NullPointerException.
     */
    protected Integer personId;
    protected String scheduledAppointmentId;
    private String documentURL;
    protected Integer scheduledEventId;
    protected String mrn;
    protected String englishFirstName;
    protected String englishMiddleName;
    protected String englishLastName;
    /**
     * englishFullName is stored on its own and is not built from the first, middle and last name
     * fields, so setting those leaves it unchanged. There is no Arabic full-name field.
     */
    protected String englishFullName;
    protected String arabicFirstName;
    protected String arabicMiddleName;
    protected String arabicLastName;
    protected String englishReferringSource;
    protected String arabicReferringSource;
    /**
     * englishReferringSource2 has no Arabic partner, unlike the other referring-source field.
     */
    protected String englishReferringSource2;
    protected String englishVisitType;
    protected String arabicVisitType;
    protected String englishProviderName;
    protected String arabicProviderName;
    protected String englishSpecialty;
    protected String arabicSpecialty;
    protected String englishPlace;
    protected String arabicPlace;
    protected String englishBuilding;
    protected String arabicBuilding;
    protected String englishFacility;
    protected String arabicFacility;
    protected String englishLocation;
    protected String arabicLocation;
    protected String phoneNumber;
    protected String username;
    protected String englishPhysicianName;
    protected String englishPersonnelGroupType;
    /**
     * The visit date is held several ways at once: day names, Hijri month names, Hijri day, month
     * and year, and a Gregorian date-time string. No code here checks that they describe the same
     * day.
     */
    protected String visitArabicDay;
    protected String visitEnglishDay;
    protected String visitEnglishHijriMonthName;
    protected String visitArabicHijriMonthName;
    protected String visitTime;
    protected String visitEnglishGregorianDateTime;
    /**
     * The Hijri parts are numeric wrappers while the Gregorian date-time is a String. Only the
     * Hijri values can be compared as numbers without parsing.
     */
    protected Integer visitHijriDate;
    protected Integer visitHijriMonth;
    protected Integer visitHijriYear;


//    Availability
    private ArrayList<Calendar> avilableDays = new ArrayList<Calendar>();
    /**
     * The availability lists start as empty lists, so their getters return a non-null list on a
     * new object. A setter called with null replaces that list, and later getters then return
     * null.
     */
    private ArrayList<String> slotsList = new ArrayList<String>();
    /**
     * period, unlike the lists around it, has no starting value and reads as null until setPeriod
     * is called.
     */
    private String period;
    private ArrayList<String> shiftsList = new ArrayList<String>();
    private ArrayList<String> defIdsList = new ArrayList<String>();
    private ArrayList<String> schIdsList = new ArrayList<String>();
    protected String duration;
    /**
     * fullNmae is a separate field from englishFullName. Each has its own accessors, and neither
     * is filled from the other.
     */
    protected String fullNmae;

    /**
     * gregorianDate and visitEnglishGregorianDateTimeFormated are independent strings. Nothing
     * here derives the formatted value from visitEnglishGregorianDateTime, so whoever sets the raw
     * value must also set the formatted one for the two to match.
     */
    protected String gregorianDate;
    protected String visitEnglishGregorianDateTimeFormated;
    /**
     * calendarDate holds a mutable Calendar by reference. Calling add(Calendar.DAY_OF_MONTH, 1) on
     * the object returned by getCalendarDate also moves the date stored here by one day.
     */
    private Calendar calendarDate;
    /**
     * emptyMsg is not tied to whether any list is empty; it is only stored and returned.
     */
    private String emptyMsg;
    private String appDefId;

    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    /**
     * The scheduled appointment id is a String while the scheduled event id is an Integer, so
     * comparing the two needs a conversion first.
     */
    public String getScheduledAppointmentId() {
        return scheduledAppointmentId;
    }

    public void setScheduledAppointmentId(String scheduledAppointmentId) {
        this.scheduledAppointmentId = scheduledAppointmentId;
    }

    public Integer getScheduledEventId() {
        return scheduledEventId;
    }

    public void setScheduledEventId(Integer scheduledEventId) {
        this.scheduledEventId = scheduledEventId;
    }

    public String getMrn() {
        return mrn;
    }

    public void setMrn(String mrn) {
        this.mrn = mrn;
    }

    public String getEnglishFirstName() {
        return englishFirstName;
    }

    public void setEnglishFirstName(String englishFirstName) {
        this.englishFirstName = englishFirstName;
    }

    public String getEnglishMiddleName() {
        return englishMiddleName;
    }

    public void setEnglishMiddleName(String englishMiddleName) {
        this.englishMiddleName = englishMiddleName;
    }

    public String getEnglishLastName() {
        return englishLastName;
    }

    public void setEnglishLastName(String englishLastName) {
        this.englishLastName = englishLastName;
    }

    public String getEnglishFullName() {
        return englishFullName;
    }

    public void setEnglishFullName(String englishFullName) {
        this.englishFullName = englishFullName;
    }

    public String getArabicFirstName() {
        return arabicFirstName;
    }

    public void setArabicFirstName(String arabicFirstName) {
        this.arabicFirstName = arabicFirstName;
    }

    public String getArabicMiddleName() {
        return arabicMiddleName;
    }

    public void setArabicMiddleName(String arabicMiddleName) {
        this.arabicMiddleName = arabicMiddleName;
    }

    public String getArabicLastName() {
        return arabicLastName;
    }

    public void setArabicLastName(String arabicLastName) {
        this.arabicLastName = arabicLastName;
    }

    public String getEnglishReferringSource() {
        return englishReferringSource;
    }

    public void setEnglishReferringSource(String englishReferringSource) {
        this.englishReferringSource = englishReferringSource;
    }

    public String getArabicReferringSource() {
        return arabicReferringSource;
    }

    public void setArabicReferringSource(String arabicReferringSource) {
        this.arabicReferringSource = arabicReferringSource;
    }

    public String getEnglishReferringSource2() {
        return englishReferringSource2;
    }

    public void setEnglishReferringSource2(String englishReferringSource2) {
        this.englishReferringSource2 = englishReferringSource2;
    }

    public String getEnglishVisitType() {
        return englishVisitType;
    }

    public void setEnglishVisitType(String englishVisitType) {
        this.englishVisitType = englishVisitType;
    }

    public String getArabicVisitType() {
        return arabicVisitType;
    }

    public void setArabicVisitType(String arabicVisitType) {
        this.arabicVisitType = arabicVisitType;
    }

    public String getEnglishProviderName() {
        return englishProviderName;
    }

    public void setEnglishProviderName(String englishProviderName) {
        this.englishProviderName = englishProviderName;
    }

    public String getArabicProviderName() {
        return arabicProviderName;
    }

    public void setArabicProviderName(String arabicProviderName) {
        this.arabicProviderName = arabicProviderName;
    }

    public String getEnglishSpecialty() {
        return englishSpecialty;
    }

    public void setEnglishSpecialty(String englishSpecialty) {
        this.englishSpecialty = englishSpecialty;
    }

    public String getArabicSpecialty() {
        return arabicSpecialty;
    }

    public void setArabicSpecialty(String arabicSpecialty) {
        this.arabicSpecialty = arabicSpecialty;
    }

    public String getEnglishPlace() {
        return englishPlace;
    }

    public void setEnglishPlace(String englishPlace) {
        this.englishPlace = englishPlace;
    }

    public String getArabicPlace() {
        return arabicPlace;
    }

    public void setArabicPlace(String arabicPlace) {
        this.arabicPlace = arabicPlace;
    }

    public String getEnglishBuilding() {
        return englishBuilding;
    }

    public void setEnglishBuilding(String englishBuilding) {
        this.englishBuilding = englishBuilding;
    }

    public String getArabicBuilding() {
        return arabicBuilding;
    }

    public void setArabicBuilding(String arabicBuilding) {
        this.arabicBuilding = arabicBuilding;
    }

    public String getEnglishFacility() {
        return englishFacility;
    }

    public void setEnglishFacility(String englishFacility) {
        this.englishFacility = englishFacility;
    }

    public String getArabicFacility() {
        return arabicFacility;
    }

    public void setArabicFacility(String arabicFacility) {
        this.arabicFacility = arabicFacility;
    }

    public String getEnglishLocation() {
        return englishLocation;
    }

    public void setEnglishLocation(String englishLocation) {
        this.englishLocation = englishLocation;
    }

    public String getArabicLocation() {
        return arabicLocation;
    }

    public void setArabicLocation(String arabicLocation) {
        this.arabicLocation = arabicLocation;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEnglishPhysicianName() {
        return englishPhysicianName;
    }

    public void setEnglishPhysicianName(String englishPhysicianName) {
        this.englishPhysicianName = englishPhysicianName;
    }

    public String getEnglishPersonnelGroupType() {
        return englishPersonnelGroupType;
    }

    public void setEnglishPersonnelGroupType(String englishPersonnelGroupType) {
        this.englishPersonnelGroupType = englishPersonnelGroupType;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    public Integer getVisitHijriDate() {
        return visitHijriDate;
    }

    public void setVisitHijriDate(Integer visitHijriDate) {
        this.visitHijriDate = visitHijriDate;
    }

    public Integer getVisitHijriMonth() {
        return visitHijriMonth;
    }

    public void setVisitHijriMonth(Integer visitHijriMonth) {
        this.visitHijriMonth = visitHijriMonth;
    }

    public Integer getVisitHijriYear() {
        return visitHijriYear;
    }

    public void setVisitHijriYear(Integer visitHijriYear) {
        this.visitHijriYear = visitHijriYear;
    }

    public String getVisitEnglishDay() {
        return visitEnglishDay;
    }

    public void setVisitEnglishDay(String visitEnglishDay) {
        this.visitEnglishDay = visitEnglishDay;
    }

    public String getVisitArabicDay() {
        return visitArabicDay;
    }

    public void setVisitArabicDay(String visitArabicDay) {
        this.visitArabicDay = visitArabicDay;
    }

    public String getVisitEnglishHijriMonthName() {
        return visitEnglishHijriMonthName;
    }

    public void setVisitEnglishHijriMonthName(String visitEnglishHijriMonthName) {
        this.visitEnglishHijriMonthName = visitEnglishHijriMonthName;
    }

    public String getVisitArabicHijriMonthName() {
        return visitArabicHijriMonthName;
    }

    public void setVisitArabicHijriMonthName(String visitArabicHijriMonthName) {
        this.visitArabicHijriMonthName = visitArabicHijriMonthName;
    }

    public String getVisitEnglishGregorianDateTime() {
        return visitEnglishGregorianDateTime;
    }

    public void setVisitEnglishGregorianDateTime(String visitEnglishGregorianDateTime) {
        this.visitEnglishGregorianDateTime = visitEnglishGregorianDateTime;
    }

    /**
     * documentURL is private, unlike most fields. Subclasses and same-package classes can reach it
     * only through these two methods, while they can read the protected fields directly.
     */
    public String getDocumentURL() {
        return documentURL;
    }

    public void setDocumentURL(String documentURL) {
        this.documentURL = documentURL;
    }

    public String getEmptyMsg() {
        return emptyMsg;
    }

    public void setEmptyMsg(String emptyMsg) {
        this.emptyMsg = emptyMsg;
    }

    public String getVisitEnglishGregorianDateTimeFormated() {
        return visitEnglishGregorianDateTimeFormated;
    }

    public void setVisitEnglishGregorianDateTimeFormated(String visitEnglishGregorianDateTimeFormated) {
        this.visitEnglishGregorianDateTimeFormated = visitEnglishGregorianDateTimeFormated;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to
     * that list show through getSlotsList.
     */
    public void setSlotsList(ArrayList<String> slotsList) {
        this.slotsList = slotsList;
    }

    public ArrayList<String> getSlotsList() {
        return slotsList;
    }

    public Calendar getCalendarDate() {
        return calendarDate;
    }

    public void setCalendarDate(Calendar calendarDate) {
        this.calendarDate = calendarDate;
    }

    /**
     * Returns the live list, so adding a Calendar to the result changes this object's availability
     * without any setter call.
     */
    public ArrayList<Calendar> getAvilableDays() {
        return avilableDays;
    }

    public void setAvilableDays(ArrayList<Calendar> avilableDays) {
        this.avilableDays = avilableDays;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * Like getSlotsList, these return the stored lists themselves, so edits made through them
     * alter this object.
     */
    public ArrayList<String> getShiftsList() {
        return shiftsList;
    }

    public ArrayList<String> getDefIdsList() {
        return defIdsList;
    }

    public ArrayList<String> getSchIdsList() {
        return schIdsList;
    }

    /**
     * Each list setter only swaps the reference. The old list keeps its contents, and any other
     * holder of it still sees them.
     */
    public void setShiftsList(ArrayList<String> shiftsList) {
        this.shiftsList = shiftsList;
    }

    public void setDefIdsList(ArrayList<String> defIdsList) {
        this.defIdsList = defIdsList;
    }

    public void setSchIdsList(ArrayList<String> schIdsList) {
        this.schIdsList = schIdsList;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * duration is kept as text and never parsed, so no unit or range is enforced here.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFullNmae() {
        return fullNmae;
    }

    /**
     * The method names keep the field's spelling, fullNmae; renaming them breaks every caller that
     * uses this spelling.
     */
    public void setFullNmae(String fullNmae) {
        this.fullNmae = fullNmae;
    }

    public String getGregorianDate() {
        return gregorianDate;
    }

    public void setGregorianDate(String gregorianDate) {
        this.gregorianDate = gregorianDate;
    }

    public String getAppDefId() {
        return appDefId;
    }

    /**
     * appDefId is a single text value; this class keeps no link between it and the entries of
     * defIdsList.
     */
    public void setAppDefId(String appDefId) {
        this.appDefId = appDefId;
    }
}
