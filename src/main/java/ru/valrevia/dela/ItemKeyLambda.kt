/*
 * Maps a list index to the key computed for that item.
 */
package ru.valrevia.dela

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
