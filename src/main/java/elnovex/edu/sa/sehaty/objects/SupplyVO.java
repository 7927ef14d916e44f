/*
 * Carries one supply item's fields as plain strings, set and read through accessors with no
 * validation, conversion or copy, so each value comes back exactly as stored.
 */
package elnovex.edu.sa.sehaty.objects;

/**
 * One nursing or nutrition supply row. A null
 * itemCode marks the placeholder row; all fields default to null.
 */
public class SupplyVO {

	private String itemCode;
	private String imageName;
	private String description;
	private String unit;
	/**
	 * Quantities are strings, so no numeric range is kept here; code that compares or adds them
	 * must parse them and handle text that is not a number.
	 */
	private String quantity;
	/**
	 * Dates are kept as text in whatever form the caller stores.
	 */
	private String dueDate;
	private String deliveredQuantity;
	private String refillQuantity;
	private String lastIssueDate;

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public String getDeliveredQuantity() {
		return deliveredQuantity;
	}

	public String getRefillQuantity() {
		return refillQuantity;
	}

	public String getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(String lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}
}
