/*
 * Content-type function that returns null for every item.
 */
package ru.valrevia.dela

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
