/*
 * The answer to a method call: success with a value, or an error with a code, a message and
 * details.
 */
package plugin

interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
