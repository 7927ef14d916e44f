/*
 * Holds one patient address as plain strings set and read through accessors; nothing is validated
 * or copied, so a null or empty part is kept as passed.
 */
package elnovex.edu.sa.sehaty.objects;

/**
 * One delivery address of the patient. All
 * fields default to null.
 */
public class PatientAddressVO {

    private String id;
    private String street;
    private String city;
    private String country;
    /**
     * A string, not a boolean: any parsing of it is left to the code that reads it.
     */
    private String available;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }
}
