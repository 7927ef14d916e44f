package elnovex.edu.sa.sehaty.objects;

/**
 * Stands in for the missing pathology report row bean used by PathologyReports.
 * All fields start as null: a null emptyMsg marks a real row, and the "no records"
 * placeholder has only emptyMsg set.
 */
public class PathologyReportVO {

	private String emptyMsg;
	private String type;
	private String date;
	private String eventID;
	private String documentURL;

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

	public String getDocumentURL() {
		return documentURL;
	}

	public void setDocumentURL(String documentURL) {
		this.documentURL = documentURL;
	}
}
