// Stand-in for JavaScriptCore's JSException, which no registry serves: a JavaScript error that
// a script threw.
package org.liquidplayer.webkit.javascriptcore;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}
