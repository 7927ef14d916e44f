package elnovex.edu.sa.sehaty.objects;

/**
 * One medication action (GetMedicationActions
 * item) for the MedicationDetails options menu. Fields default to null.
 */
public class ActionButton {

	private String displayName;
	private String disableButton;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisableButton() {
		return disableButton;
	}

	public void setDisableButton(String disableButton) {
		this.disableButton = disableButton;
	}
}
