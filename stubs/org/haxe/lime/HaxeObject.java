// Stand-in of the Haxe runtime's handle on a Haxe object: it stands for the game's Haxe side and
// records each call it gets, as "function arg0 arg1", in the order they arrive.
package org.haxe.lime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HaxeObject
{
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public Object call1(String function, Object arg0)
    {
        calls.add(function + " " + arg0);
        // Always null in this stub, unlike Lime's HaxeObject, which passes the call to the Haxe
        // function and returns its result.
        return null;
    }

    public Object call2(String function, Object arg0, Object arg1)
    {
        calls.add(function + " " + arg0 + " " + arg1);
        return null;
    }
}
