/*
 * Stores instances created from the Dart side by identifier, reached through a registrar and a
 * delegate. It also defines the error type that carries a code, a message and details.
 */
package camerax

class CameraXError(@JvmField val code: String, @JvmField val errorMessage: String?, @JvmField val details: Any?) :
    Exception(errorMessage)

/** Instances created on the Dart side, by identifier. */
class InstanceManager {
    @JvmField val instances = HashMap<Long, Any>()

    fun addInstance(identifier: Long, instance: Any) {
        // A duplicate identifier makes require throw IllegalArgumentException, and the instance
        // already stored stays in place.
        require(identifier !in instances) { "Instance with identifier $identifier already exists" }
        instances[identifier] = instance
    }
}

class ProxyApiRegistrar {
    @JvmField val instanceManager = InstanceManager()
}

class ProxyApiDelegate(@JvmField val registrar: ProxyApiRegistrar)

class ProxyCallback(@JvmField val api: ProxyApiDelegate)

class StrongReferenceRequest(@JvmField val identifier: Long)
