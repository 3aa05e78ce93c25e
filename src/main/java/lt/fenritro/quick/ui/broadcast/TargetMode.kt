package lt.fenritro.quick.ui.broadcast

/**
 * Private at top level, so only code in this file can use these modes.
 */
private enum class TargetMode { SELECTED, ALL, CITY, CATEGORY }
