/*
 * Request body that holds one action string, sent under the action key.
 */
package lt.fenritro.quick.api

data class LeadActionRequest(val action: String)
