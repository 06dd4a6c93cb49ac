// Stand-in for the host platform: authorization settings of an HTTP handler (nothing is enforced here).
package com.garnolor.dqc.web.security;

public abstract class HandlerSecurity {
}
