package com.valrenia.sdk.webview;

final class WebViewBridgeScript {
    private WebViewBridgeScript() {
    }

    /**
     * Requires a JavaScript interface named ValreniaWebView. The window flag makes repeated
     * injection a no-op. Null and undefined messages are dropped. Other non-strings use their
     * message or data string, else JSON, else String(). 'vuplexready' fires asynchronously, so
     * listeners added in the same task still receive it.
     */
    static String build() {
        return "(function(){"
            + "if(window.__valreniaBridgeInstalled){return;}"
            + "window.__valreniaBridgeInstalled=true;"
            + "var nativePostMessage=function(message){"
            + "if(message===undefined||message===null){return;}"
            + "if(typeof message!=='string'){"
            + "if(message&&typeof message==='object'){"
            + "if(typeof message.message==='string'){message=message.message;}"
            + "else if(typeof message.data==='string'){message=message.data;}"
            + "else{try{message=JSON.stringify(message);}catch(e){message=String(message);}}"
            + "}else{try{message=JSON.stringify(message);}catch(e){message=String(message);}}"
            + "}"
            + "window.ValreniaWebView.postMessage(String(message));"
            + "};"
            + "var vuplex=window.vuplex||{};"
            + "vuplex.postMessage=function(message){nativePostMessage(message);};"
            + "window.vuplex=vuplex;"
            + "setTimeout(function(){window.dispatchEvent(new Event('vuplexready'));},0);"
            + "window.valreniaPostMessage=nativePostMessage;"
            + "})();";
    }
}
