package json

import java.util.Locale
import org.apache.commons.text.StringEscapeUtils

object JsonFormatter {
    @JvmField val instance = this

    private fun escapeString(string: String): String {
        return StringEscapeUtils.escapeJson(string)
    }

    // Formats a single value as a JSON literal; returns null for unsupported types
    fun formatValue(any: Any?): String? {
        val sb: StringBuilder
        val str: String
        if (any is CharSequence || any is String) {
            if (any is CharSequence) {
                sb = StringBuilder()
                sb.append('"')
                str = any.toString()
            } else {
                sb = StringBuilder()
                sb.append('"')
                str = any as String
            }
            sb.append(escapeString(str))
            sb.append('"')
            return sb.toString()
        }
        if (any is Long) {
            return String.format(Locale.US, "%d", any)
        }
        if (any is Int) {
            return String.format(Locale.US, "%d", any)
        }
        if (any is Short) {
            return String.format(Locale.US, "%d", any)
        }
        if (any is Double) {
            return any.toString()
        }
        if (any is Float) {
            return any.toString()
        }
        if (any is Boolean) {
            return if (any) "true" else "false"
        }
        if (any is Char) {
            val sb2 = StringBuilder()
            sb2.append('"')
            sb2.append(escapeString(any.toString()))
            sb2.append('"')
            return sb2.toString()
        }
        return null
    }

    // Joins the formatted values with ", ", skipping unsupported ones
    fun formatValues(vararg values: Any?): String {
        val sb = StringBuilder()
        for (value in values) {
            val formatted = formatValue(value)
            if (formatted != null) {
                if (sb.length > 0) {
                    sb.append(", ")
                }
                sb.append(formatted)
            }
        }
        return sb.toString()
    }
}
