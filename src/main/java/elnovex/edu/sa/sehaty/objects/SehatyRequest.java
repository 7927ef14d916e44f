package elnovex.edu.sa.sehaty.objects;

/**
 * One row of My Requests. A null requestedFrom
 * marks a supply request; all fields default to null.
 */
public class SehatyRequest {

	private String name;
	private String status;
	private String requestDate;
	private String requestedFrom;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}

	public String getRequestedFrom() {
		return requestedFrom;
	}

	public void setRequestedFrom(String requestedFrom) {
		this.requestedFrom = requestedFrom;
	}
}
