package elnovex.edu.sa.sehaty.conf;

public class Conf {
	/**
	 * Ends with a slash so that endpoint names can be appended directly, as LogTabEntry does.
	 */
	public static String sehatyUrl  ="https://api.example/3.0/Sehaty/";
	public static String AdUrl  ="https://api.example/3.0/";

}
