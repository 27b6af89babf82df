/*
 * Unchecked exception with no message, cause or extra members.
 */
package ru.valrevia.dela

class KonecSvyazi : RuntimeException()
