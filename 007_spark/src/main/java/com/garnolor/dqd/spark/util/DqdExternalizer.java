/*
 * Wraps an object in a chill Externalizer whose Kryo instances load classes through this library's
 * class loader. apply creates the externalizer and stores the object with set. kryo() wraps the
 * parent's instantiator, and the wrapper sets the class loader on every Kryo its newKryo creates.
 */
package com.garnolor.dqd.spark.util;

import com.esotericsoftware.kryo.Kryo;
import com.twitter.chill.Externalizer;
import com.twitter.chill.IKryoRegistrar;
import com.twitter.chill.KryoInstantiator;

import org.objenesis.strategy.InstantiatorStrategy;

class DqdExternalizer<T> extends Externalizer<T> {

    public DqdExternalizer() {
    }

    public static <T> DqdExternalizer<T> apply(T object) {
        DqdExternalizer<T> ext = new DqdExternalizer<>();
        ext.set(object);
        return ext;
    }

    @Override
    public KryoInstantiator kryo() {
        // wrap the instantiator so that new Kryo instances use this class's class loader
        return new AdaptedKryoInstantiator(super.kryo());
    }

    private class AdaptedKryoInstantiator extends KryoInstantiator {
        private static final long serialVersionUID = 2601982429939697166L;

        private final KryoInstantiator delegate;

        public AdaptedKryoInstantiator(KryoInstantiator delegate) {
            this.delegate = delegate;
        }

        @Override
        public Kryo newKryo() {
            Kryo kryo = delegate.newKryo();
            // Inside the inner class getClass() is AdaptedKryoInstantiator, so its defining loader
            // is used to resolve classes during deserialization.
            kryo.setClassLoader(getClass().getClassLoader());
            return kryo;
        }

        @Override
        public KryoInstantiator setInstantiatorStrategy(final InstantiatorStrategy inst) {
            // The configuration methods return the delegate's own result rather than a new
            // wrapper, so the class loader override applies only to Kryo built by this wrapper's
            // newKryo.
            return delegate.setInstantiatorStrategy(inst);
        }

        @Override
        public KryoInstantiator setReferences(final boolean ref) {
            return delegate.setReferences(ref);
        }

        @Override
        public KryoInstantiator setRegistrationRequired(final boolean req) {
            return delegate.setRegistrationRequired(req);
        }

        @Override
        public KryoInstantiator withRegistrar(final IKryoRegistrar r) {
            return delegate.withRegistrar(r);
        }
    }
}
