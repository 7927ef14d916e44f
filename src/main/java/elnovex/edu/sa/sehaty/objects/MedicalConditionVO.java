package elnovex.edu.sa.sehaty.objects;

/**
 * One complaint or diagnosis row of
 * MedicalConditions. Fields default to null; the adapter tests null to choose what to show.
 */
public class MedicalConditionVO {

	private String type;
	private String source;
	private String date;
	private String id;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
