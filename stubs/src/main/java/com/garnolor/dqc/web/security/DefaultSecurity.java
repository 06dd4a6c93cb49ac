// Stand-in for the host platform: the default HTTP handler security (nothing is enforced here).
package com.garnolor.dqc.web.security;

public class DefaultSecurity extends HandlerSecurity {
}
