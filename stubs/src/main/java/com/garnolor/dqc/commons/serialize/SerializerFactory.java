// Stand-in for the host platform: null-safe serializers of the value types (String, Integer,
// Long, Double, Boolean, BigDecimal, Date). Each value is a marker byte (0 = null) followed by
// its bytes; nothing is buffered, so a reader never consumes bytes of the next value.
package com.garnolor.dqc.commons.serialize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class SerializerFactory {

    @SuppressWarnings("unchecked")
    public static <T> ISerializer<T> getSerializer(Class<?> cls) {
        if (cls == String.class) {
            return (ISerializer<T>) new ValueSerializer<String>() {
                void write(String v, DataOutputStream out) throws IOException {
                    writeBytes(v.getBytes(StandardCharsets.UTF_8), out);
                }

                String read(DataInputStream in) throws IOException {
                    return new String(readBytes(in), StandardCharsets.UTF_8);
                }
            };
        } else if (cls == Integer.class || cls == int.class) {
            return (ISerializer<T>) new ValueSerializer<Integer>() {
                void write(Integer v, DataOutputStream out) throws IOException {
                    out.writeInt(v);
                }

                Integer read(DataInputStream in) throws IOException {
                    return in.readInt();
                }
            };
        } else if (cls == Long.class || cls == long.class) {
            return (ISerializer<T>) new ValueSerializer<Long>() {
                void write(Long v, DataOutputStream out) throws IOException {
                    out.writeLong(v);
                }

                Long read(DataInputStream in) throws IOException {
                    return in.readLong();
                }
            };
        } else if (cls == Double.class || cls == double.class) {
            return (ISerializer<T>) new ValueSerializer<Double>() {
                void write(Double v, DataOutputStream out) throws IOException {
                    out.writeDouble(v);
                }

                Double read(DataInputStream in) throws IOException {
                    return in.readDouble();
                }
            };
        } else if (cls == Boolean.class || cls == boolean.class) {
            return (ISerializer<T>) new ValueSerializer<Boolean>() {
                void write(Boolean v, DataOutputStream out) throws IOException {
                    out.writeBoolean(v);
                }

                Boolean read(DataInputStream in) throws IOException {
                    return in.readBoolean();
                }
            };
        } else if (cls == BigDecimal.class) {
            return (ISerializer<T>) new ValueSerializer<BigDecimal>() {
                void write(BigDecimal v, DataOutputStream out) throws IOException {
                    out.writeInt(v.scale());
                    writeBytes(v.unscaledValue().toByteArray(), out);
                }

                BigDecimal read(DataInputStream in) throws IOException {
                    int scale = in.readInt();
                    return new BigDecimal(new BigInteger(readBytes(in)), scale);
                }
            };
        } else if (Date.class.isAssignableFrom(cls)) {
            return (ISerializer<T>) new ValueSerializer<Date>() {
                void write(Date v, DataOutputStream out) throws IOException {
                    out.writeLong(v.getTime());
                }

                Date read(DataInputStream in) throws IOException {
                    return new Date(in.readLong());
                }
            };
        }
        throw new IllegalArgumentException("No serializer for " + cls);
    }

    private abstract static class ValueSerializer<V> implements ISerializer<V> {

        abstract void write(V value, DataOutputStream out) throws IOException;

        abstract V read(DataInputStream in) throws IOException;

        @Override
        public void serialize(V value, OutputStream output) throws IOException {
            DataOutputStream out = new DataOutputStream(output);
            out.writeBoolean(value != null);
            if (value != null) {
                write(value, out);
            }
        }

        @Override
        public V deserialize(InputStream input) throws IOException {
            DataInputStream in = new DataInputStream(input);
            return in.readBoolean() ? read(in) : null;
        }

        static void writeBytes(byte[] bytes, DataOutputStream out) throws IOException {
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        static byte[] readBytes(DataInputStream in) throws IOException {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        }
    }
}
