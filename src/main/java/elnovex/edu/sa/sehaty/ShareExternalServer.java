package elnovex.edu.sa.sehaty;

/**
 * Only used as a field type; nothing calls it.
 */
public class ShareExternalServer {
}
