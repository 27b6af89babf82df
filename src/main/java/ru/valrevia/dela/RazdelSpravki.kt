/*
 * Holds one help section: a heading and its list of string pairs.
 */
package ru.valrevia.dela

data class RazdelSpravki(val zagolovok: String, val komandy: List<Pair<String, String>>)
