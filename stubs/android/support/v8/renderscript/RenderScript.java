// Stand-in for RenderScript support v8 (android.support.v8.renderscript): hands on to the framework's
// android.renderscript.RenderScript.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    final android.renderscript.RenderScript rs;

    private RenderScript(android.renderscript.RenderScript rs) {
        this.rs = rs;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(android.renderscript.RenderScript.create(context));
    }
}
