package geometry

/** Horizontal (x) and vertical (y) field of view, in radians. */
data class FieldOfViewDegrees(val x: Double, val y: Double)
