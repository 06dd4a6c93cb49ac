/*
 * An immutable chain of path segments, each linking to its parent. addElement, addProperty and
 * addCode return new children and leave the receiver unchanged. getPath walks from the root down,
 * writing "/name" for elements (properties get an "@" prefix) and "(code)" for codes. The root
 * alone prints "/". Example: new().addElement("rule").addCode("R1").addProperty("name") gives
 * "/rule(R1)/@name".
 */
package com.garnolor.dqd.internal.engine.config;

public class DqdConfigPathContext {
    
    private final String element;
    private final String code;
    private final DqdConfigPathContext parent;
    
    public DqdConfigPathContext() {
        element = null;
        parent = null;
        code = null;
    }
    
    protected DqdConfigPathContext(DqdConfigPathContext parent, String element, String code) {
        this.element = element;
        this.parent = parent;
        this.code = code;
    }
    
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        
        StringBuffer sb = new StringBuffer();
        getPathDfs(sb);  
        
        return sb.toString();
    }
    
    private void getPathDfs(StringBuffer sb) {
        if (parent != null) {
            parent.getPathDfs(sb);
        }
        // A segment holds either an element or a code, never both; the root holds neither and
        // contributes no text.
        if (element != null) {
            sb.append('/');
            sb.append(element);
        } else if (code != null) {
            sb.append('(');
            sb.append(code);
            sb.append(')');
        }
    }
    
    public DqdConfigPathContext addElement(String name) {
        return new DqdConfigPathContext(this, name, null);
    }
    
    public DqdConfigPathContext addProperty(String name) {
        return new DqdConfigPathContext(this, "@" + name, null);        
    }
    
    public DqdConfigPathContext addCode(String code) {
        return new DqdConfigPathContext(this, null, code);        
    }
    
    @Override
    public String toString() {
        return getPath();
    }

}
