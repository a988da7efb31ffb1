package geometry

/** Rotation quaternion; the no-argument form is the identity. */
data class Quaternion(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 1f)
