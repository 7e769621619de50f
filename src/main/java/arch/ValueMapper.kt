/*
 * A one-method contract that maps a nullable result to another nullable value.
 */
package arch

interface ValueMapper {
    fun map(result: Any?): Any?
}
