/*
 * Describes one medication order: name, order and script identifiers, dosing fields, due date,
 * prescriber, document link and patient identifier, each a private string behind a getter and
 * setter. No constructor or validation exists, so fields are null until set and accept any text.
 */
package elnovex.edu.sa.sehaty.objects;

public class MedicationVO {

	private String name;
	/**
	 * orderId and scriptId are held independently; nothing here checks that one matches the other.
	 */
	private String orderId;
	private String description;
	/**
	 * dueDate is plain text with no date parsing, so whatever format a caller sets is returned as
	 * is.
	 */
	private String dueDate;
	private String doctorName;
	private String emptyMsg;
	private String documentURL;
	private String mrn;
	/**
	 * quantity and refillQuantity are strings, so compareTo orders "10" before "9"; numeric work
	 * needs parsing, as in Integer.parseInt("10"), which yields 10.
	 */
	private String quantity;
	private String refillQuantity;
	private String route;
	private String instruction;
	private String scriptId;
	
	

	

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getMrn() {
		return mrn;
	}

	public void setMrn(String mrn) {
		this.mrn = mrn;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getRefillQuantity() {
		return refillQuantity;
	}

	public void setRefillQuantity(String refillQuantity) {
		this.refillQuantity = refillQuantity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getScriptId() {
		return scriptId;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	
	
	
	
	
}
