package elnovex.edu.sa.sehaty.objects;

/**
 * One report row of Radiology.
 * All fields start as null: a null emptyMsg marks a real row, and the "no records"
 * placeholder has only emptyMsg set.
 */
public class RadiologyReportVO {

	private String emptyMsg;
	private String type;
	private String date;
	private String eventID;

	public String getEmptyMsg() {
		return emptyMsg;
	}

	public void setEmptyMsg(String emptyMsg) {
		this.emptyMsg = emptyMsg;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
}
