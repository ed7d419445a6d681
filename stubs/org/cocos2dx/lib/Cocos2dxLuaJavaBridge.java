/* Stand-in for the cocos2d-x engine's Lua-Java bridge: logs each call into Lua with its function handle and value. */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d("Cocos2dxLuaJavaBridge", "function " + luaFunctionId + ": " + value);
        return 0;
    }
}
