package elnovex.edu.sa.sehaty.objects;

/**
 * One document row of DocumentsReports.
 * All fields start as null: a null emptyMsg marks a real row, and the "no records"
 * placeholder has only emptyMsg set.
 */
public class MedicalReportVO {

	private String emptyMsg;
	private String type;
	private String date;
	private String eventId;
	private String reportId;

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

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
}
