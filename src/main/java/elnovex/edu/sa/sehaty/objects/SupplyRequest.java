/*
 * Declares no fields or methods, so instances carry no data and offer only what Object provides.
 */
package elnovex.edu.sa.sehaty.objects;

public class SupplyRequest {
}
