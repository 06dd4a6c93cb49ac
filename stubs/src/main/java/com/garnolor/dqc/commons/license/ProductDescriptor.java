// Stand-in for the host platform: the products a licence can be issued for.
package com.garnolor.dqc.commons.license;

public enum ProductDescriptor {
    DQC
}
