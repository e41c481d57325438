/*
 * JSON reviver for NativeJSON.parse. For an integer key on a non-array object it stores the value
 * under the key's string form and returns undefined, and any other value is returned unchanged.
 */
package com.galdetro.ffm.scriptable;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class NullCallable implements Callable {

  @Override
  public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      if(args[0] instanceof Integer && !(thisObj instanceof NativeArray))
        thisObj.put(args[0].toString(), thisObj, args[1]);
      else
        return args[1];

    return Undefined.instance;
  }
}
