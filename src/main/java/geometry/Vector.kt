package geometry

/** 2-D point. */
data class Vector(var x: Float, var y: Float)
