// Stand-in for the host platform: reads values of one type from text and writes them as text.
package com.garnolor.dqc.io.parse;

import java.text.ParseException;

public interface IParseStrategy {

    /**
     * @return the value, or null when the text is empty or not of the type
     */
    Object parse(String s);

    Object parseWithException(String s) throws ParseException;

    String format(Object o);
}
