package elnovex.edu.sa.sehaty.conf;

public class Conf {
	/**
	 * Ends with a slash so that endpoint names can be appended directly, as LogTabEntry does.
	 */
	public static String sehatyUrl  ="https://api.example/3.0/Sehaty/";
	public static String AdUrl  ="https://api.example/3.0/";
	/**
	 * Addresses that some screens once wrote out in full; kept here so that a run can point them elsewhere.
	 */
	public static String portalUrl = "https://tmobilews.hospital.example/2.0/portal.asmx?WSDL";
	public static String labActionUrl = "https://ws.hospital.example/2.7/sehatyaction.asmx?WSDL";
	public static String actionUrl = "https://mobilews.hospital.example/2.7/sehatyaction.asmx?WSDL";
	public static String profileOptionsUrl = "https://mobilews.hospital.example/3.0/Sehaty/Profile.asmx?WSDL";
	public static String secondKeyUrl = "https://mobilews.hospital.example/1.0/ad.asmx?WSDL";
	public static String secondKeyAccountsUrl = "https://mobilews.hospital.example/1.0/AD.asmx?WSDL";
	public static String supplyImagesUrl = "https://edocs.hospital.example/Nutrition_Formula/";

}
