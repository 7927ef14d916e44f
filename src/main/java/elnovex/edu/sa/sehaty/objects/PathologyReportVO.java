package elnovex.edu.sa.sehaty.objects;

/**
 * One row of PathologyReports: a radiology-style report row that also carries the address of its
 * document. All fields start as null.
 */
public class PathologyReportVO extends RadiologyReportVO {

	private String documentURL;

	public String getDocumentURL() {
		return documentURL;
	}

	public void setDocumentURL(String documentURL) {
		this.documentURL = documentURL;
	}
}
