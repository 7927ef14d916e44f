/*
 * Holds one immunization's vaccine name, description and date as plain strings; setters store
 * values as given and getters return them, so null stays null.
 */
package elnovex.edu.sa.sehaty.objects;

/**
 * One immunization row. Fields default to null.
 */
public class ImmunizationVO {

	private String vaccineName;
	private String description;
	/**
	 * Text, not a parsed date; no format is checked.
	 */
	private String date;

	public String getVaccineName() {
		return vaccineName;
	}

	public void setVaccineName(String vaccineName) {
		this.vaccineName = vaccineName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
