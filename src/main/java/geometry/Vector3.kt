/*
 * Mutable 3-D float vector whose components default to zero.
 */
package geometry

data class Vector3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
