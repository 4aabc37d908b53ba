/*
 * Abstract string-escaping strategy that also exposes escape as a shared Function object, so
 * subclasses only need to implement escape.
 */
package com.evbetia.player.util.escaper;

import com.evbetia.player.util.function.Function;

public abstract class Escaper {


    public final Function<String,String> asFunction=new Function<String, String>(){
        @Override
        public String apply(String input) {
            return escape(input);
        }
    };

    public final Function<String, String> asFunction() {
        return asFunction;
    }

    public abstract String escape(String input);

}
