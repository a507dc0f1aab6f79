// Stand-in for JavaScriptCore's JSValue, which no registry serves: a value that Rhino returned.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Undefined;

public class JSValue {
    private final JSContext context;
    private final Object value;

    JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    /** The value as JSON.stringify gives it; null where JSON has no form for it (undefined). */
    public String toJSON() {
        Context cx = Context.enter();
        try {
            Object json = NativeJSON.stringify(cx, context.scope, value, null, null);
            return Undefined.isUndefined(json) ? null : json.toString();
        } finally {
            Context.exit();
        }
    }
}
