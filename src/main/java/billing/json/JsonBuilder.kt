/*
 * Lets a JSONObject be filled by a block run on itself.
 */
package billing.json

import org.json.JSONObject

internal class JsonBuilder(init: JsonBuilder.() -> Unit) : JSONObject() {
    init {
        apply(init)
    }
}
