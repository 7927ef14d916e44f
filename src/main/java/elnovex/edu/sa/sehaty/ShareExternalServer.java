package elnovex.edu.sa.sehaty;

/**
 * Stand-in for the missing ShareExternalServer. Only used as a field type; nothing calls it.
 */
public class ShareExternalServer {
}
