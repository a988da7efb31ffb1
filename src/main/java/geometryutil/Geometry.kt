package geometryutil

import geometry.Quaternion
import geometry.Vector3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Hamilton product: this rotation after [q]. */
operator fun Quaternion.times(q: Quaternion) = Quaternion(
    w * q.x + x * q.w + y * q.z - z * q.y,
    w * q.y - x * q.z + y * q.w + z * q.x,
    w * q.z + x * q.y - y * q.x + z * q.w,
    w * q.w - x * q.x - y * q.y - z * q.z
)

/** [v] rotated by this (unit) quaternion. */
operator fun Quaternion.times(v: Vector3): Vector3 =
    (this * Quaternion(v.x, v.y, v.z, 0f) * Quaternion(-x, -y, -z, w)).let { Vector3(it.x, it.y, it.z) }

/** This followed by a turn of [angle] radians about [axis]. */
fun Quaternion.rotate(angle: Float, axis: Vector3): Quaternion {
    val n = axis.length()
    val s = sin(angle / 2) / n
    return this * Quaternion(axis.x * s, axis.y * s, axis.z * s, cos(angle / 2))
}

/** This followed by the shortest turn that takes direction [from] to direction [to]. */
fun Quaternion.rotate(from: Vector3, to: Vector3): Quaternion {
    val a = from.unit()
    val b = to.unit()
    val d = a.x * b.x + a.y * b.y + a.z * b.z
    if (d < -0.999999f) {
        // Opposite directions: a half turn about any axis normal to from.
        val axis = if (kotlin.math.abs(a.x) < 0.9f) Vector3(0f, -a.z, a.y) else Vector3(a.z, 0f, -a.x)
        return rotate(Math.PI.toFloat(), axis)
    }
    val q = Quaternion(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x, 1 + d)
    val n = sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w)
    return this * Quaternion(q.x / n, q.y / n, q.z / n, q.w / n)
}

fun angleToRadian(degree: Float) = degree * Math.PI.toFloat() / 180f

fun angleToRadian(degree: Int) = angleToRadian(degree.toFloat())

/** Unit X axis. */
val Vector3.X get() = Vector3(1f, 0f, 0f)

private fun Vector3.length() = sqrt(x * x + y * y + z * z)

private fun Vector3.unit() = length().let { Vector3(x / it, y / it, z / it) }
