// Stand-in for the host platform: a two-argument function run on RDD elements (reducers,
// partition mappers with index, key/value mappers).
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddFunction2<A, B, R> extends Serializable {

    R call(A a, B b) throws Exception;
}
