// Stand-in for the host platform: thrown by Getopt for an unknown option or a value it cannot set.
package com.garnolor.dqc.commons.getopt;

public class GetoptException extends Exception {
    public GetoptException(String message) {
        super(message);
    }

    public GetoptException(String message, Throwable cause) {
        super(message, cause);
    }
}
