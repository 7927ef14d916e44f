/*
 * Carries one allergy's fields as plain strings between the code that reads a reply and the
 * screens that show it. Each setter stores its argument as given and each getter returns it, with
 * no check, trimming or copy, so null and empty values pass through unchanged.
 */
package elnovex.edu.sa.sehaty.objects;

/**
 * One current-allergy row. All fields default to
 * null; a null id marks the placeholder row.
 */
public class AllergieVO {

    private String substance;
    private String category;
    private String reaction;
    private String severity;
    private String updated;
    private String source;
    /**
     * Kept as text; nothing here compares or parses it.
     */
    private String id;

    public String getSubstance() {
        return substance;
    }

    public void setSubstance(String substance) {
        this.substance = substance;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getReaction() {
        return reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
