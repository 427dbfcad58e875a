/*
 * Builds a JSONObject by running a receiver lambda on the new instance.
 */
package json

import org.json.JSONObject

class JsonObjectInitializer(init: JsonObjectInitializer.() -> Unit) : JSONObject() {

    init {
        // JSONObject is already constructed here, so the lambda may call put.
        init()
    }
}
