/*
 * Immutable value pairing a project name with a priority label.
 */
package lt.fenritro.quick

data class ClassifiedTask(val project: String, val priority: String)
