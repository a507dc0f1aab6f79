// Stand-in for JavaScriptCore's JSContext, which no registry serves: a JavaScript global scope
// run by Rhino. Scripts evaluated in one context share its globals.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JSContext {
    final Scriptable scope;

    public JSContext() {
        Context cx = Context.enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public JSValue evaluateScript(String script) throws JSException {
        Context cx = Context.enter();
        try {
            return new JSValue(this, cx.evaluateString(scope, script, "script", 1, null));
        } catch (RhinoException e) {
            throw new JSException(e.details());
        } finally {
            Context.exit();
        }
    }
}
