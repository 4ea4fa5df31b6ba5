/*
 * Shared plain text; toString prints it under the label Text.
 */
package app.transfer

data class TextInput(val value: String) : ShareInput {
    override fun toString(): String = "Text(value=$value)"
}
